/*
 * JUnit test of NodeTable.initialize. After it runs, root node 0 is KIND_TERMINAL, leaf 38 is
 * open, and leaf 40 is not. Leaf 40 opens only after node 6 is set to KIND_TERMINAL.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NodeTableTest {
    @Test
    public void initializeMakesTheRootDoneAndOpensOnlyLeavesWhoseParentIsDone() {
        NodeTable.initialize();
        assertEquals(NodeTable.KIND_TERMINAL, NodeTable.nodes[0].state);
        assertTrue(NodeTable.isOpenLeaf(38));
        assertFalse(NodeTable.isOpenLeaf(40));
        NodeTable.nodes[6].state = NodeTable.KIND_TERMINAL;
        assertTrue(NodeTable.isOpenLeaf(40));
    }
}

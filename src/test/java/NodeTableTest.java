import static org.junit.Assert.*;

import org.junit.Test;

public class NodeTableTest {
    @Test
    public void initializeMakesTheRootDoneAndLinksTheLateNodes() {
        NodeTable.initialize();
        assertEquals(NodeTable.KIND_TERMINAL, NodeTable.nodes[0].kind);
        assertEquals(-1, NodeTable.nodes[38].state);
        assertEquals(6, NodeTable.nodes[40].parent);
        assertTrue(NodeTable.isOpenLeaf(1));
    }
}

public class NodeTable {
    public static final int DEPTH_LIMIT = 2;
    public static final int NODE_LIMIT = 20;
    public static final int EXTRA_BASE = 36;
    public static final int SLOT_BASE = 10;
    public static final byte KIND_EMPTY = 0;
    public static final byte KIND_OPEN = 1;
    public static final byte KIND_PAIR = 2;
    public static final byte KIND_SPLIT = 3;
    public static final byte KIND_TERMINAL = 4;
    public static final byte MODE_NONE = 0;
    public static final byte MODE_GOTO = 1;
    public static final byte MODE_NULL = 2;
    public static final byte MODE_IF = 3;
    
    public static int spareIndex;
    /**
     * This gives 36 + 20 + 2 = 58 entries, which stay null until initialize() runs.
     */
    public static Node[] nodes = new Node[EXTRA_BASE + NODE_LIMIT + DEPTH_LIMIT];
    public static byte[] flags = new byte[SLOT_BASE];

    /**
     * Nodes are recreated before initParents and markRoot, because those write into the new
     * objects.
     */
    public static void initialize() {
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new Node();
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        initParents();
        markRoot();
    }

    /** Is dest a legitimate leaf to replace? */
    public static boolean isOpenLeaf(int dest) {
        // Returns true only for KIND_OPEN with no parent or a KIND_TERMINAL parent, so a freshly
        // created node qualifies.
        boolean ok = true;
        if (nodes[dest].state != KIND_OPEN) {
            ok = false; //invalid dest
        }
        if (nodes[dest].parent != -1 && nodes[nodes[dest].parent].state != KIND_TERMINAL) {
            ok = false; //dest has parent
        }
        return ok;
    }
    
    /** Is src eligible for SPLIT (kind == 3) */
    public static boolean canSplit(int src) {
        // Returns true only for KIND_SPLIT with no parent or a KIND_TERMINAL parent. The
        // KIND_SPLIT test alone already excludes KIND_TERMINAL.
        boolean ok = true;
        if (nodes[src].state == KIND_TERMINAL) {
            ok = false;
        }
        if (nodes[src].parent != -1 && nodes[nodes[src].parent].state != KIND_TERMINAL) {
            ok = false;
        }
        if (nodes[src].state != KIND_SPLIT) {
        	ok = false;
        }
   
        return ok;
    }

    private static void markRoot() {
        nodes[0].state = KIND_TERMINAL;
    }

    private static void initParents() {
    	// Sets parent -1 on the last NODE_LIMIT entries, indices 38 to 57. The parent links below
    	// all fall inside that range.
    	for (int i = NODE_LIMIT - 1; i >= 0; i--) {
            nodes[i + EXTRA_BASE + DEPTH_LIMIT].parent = -1;
        }
        nodes[40].parent = 6;
        nodes[41].parent = 3;
        nodes[42].parent = 3;
        nodes[43].parent = 12;
        nodes[46].parent = 2;
        nodes[47].parent = 8;
        nodes[48].parent = 6;
        
    }
    
    
    public static class Node {
        // common metadata
        public short parent = -1;
        public short rank = 1;
        public byte state = 1;
        /**
         * The default kind 1 is KIND_OPEN.
         */
        public byte kind = 1;
        public short nextSibling = -1;
        public short prevSibling = -1;
        public short children = 0;
        
        public byte mode = 0;
        public int tag = 0;
        public int value = 0;
        // follow-up text page of an event; 0 = none, the event ends at once
        public int link = 0;
        // endAnimation (nodes 36, 37): >0 counts down to done, -1 repeats, 0 is spent
        public int waitTicks = -1;
        // requests filed when the event ends (GameData.setRequest); -1 = none
        public int linkA = -1;
        public int linkB = -1;
        public int param = 0;
        
        // optional structural data
        public short[] kindList;
        public byte[] data;
        // rewards by mode: 3 gives every ids[i] x counts[i], 2 the chosen one
        public short[] ids;
        public int[] counts;
    }


	
}

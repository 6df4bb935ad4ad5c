/**
 * One script step. SequenceDispatcher queues them in TaskScheduler; map triggers, death scripts
 * and path nodes hold them too. GameCanvas.runScriptCommand executes them.
 */
public class ScriptStep {
    // -1 is no command: the scheduler skips it and a trigger with it never fires
    public byte opcode = -1;
    public int value;
    // actor id (-1 = the owner), item id or map entry
    public short target;
    // trigger repeat mode: 1 fires then becomes 2, 3 fires then becomes 0
    public byte mode;
    // flags word: bits 0-1 context, bit 2 action key, bits 3+ a node that must be done;
    // 0 names node 0, which NodeTable marks done, so an unflagged step always runs
    public int nodeIndex = 0;
    // group the step belongs to; nextIndex is the group started when it ends, or the next path node
    public byte parent;
    public short nextIndex = -1;
    // group an opcode -5 branch starts when its node is done
    public short altIndex = -1;
    // path node target
    public int posX;
    public int posY;
}

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    Level world;
    protected int state;
    public static int bonus;
    public static byte mode;
    public static byte stageId;
    private int[] activeSprites;
    private int activeCount;
    private int cycleStart;
    public int triggeredMask;
    public boolean active;
    public int alertTimer;
    public static byte controlFlags;
    public static byte difficulty;
    public static boolean cheatMode;
    public static int selectedIndex2;
    public byte dataFlag;
    public static byte keyHeld;
    public int delayCounter;
    public CityCache cacheTable;
    public int cooldown;
    public int[][] frameTable;
    public int targetIndex;
    public int displayMode;
    private int damage;
    private int[] boundsA;
    private int[] boundsB;
    private int eventRef;

    // 寻找目标并向其靠近；进入攻击范围后转向目标并进入攻击状态
    public void moveAttacker(int ok){
        // OP becomes 1 once an attack is started this tick, which blocks the chase step below.
        byte OP=0;
        findTarget(ok);
        if(this.world.sprites[ok].target>-1){
            if(this.world.sprites[ok].reloadTimer==0){
                // Only units in state 3 or 4 can start an attack.
                if(4==this.world.sprites[ok].state||3==this.world.sprites[ok].state){
                    this.boundsA=this.world.sprites[ok].getBounds(52);
                    this.boundsB=this.world.sprites[this.world.sprites[ok].target].getBounds(52);
                    // The target spans the attacker's x, so only vertical attacks apply. The else
                    // branch handles horizontal ones.
                    if((this.boundsB[0]+this.boundsB[2]>=this.world.sprites[ok].x)&&(this.boundsB[0]<=this.world.sprites[ok].x)){
                        if((this.boundsB[1]+this.boundsB[3]>this.world.sprites[ok].y-this.world.sprites[ok].range)&&(this.world.sprites[this.world.sprites[ok].target].y<=this.world.sprites[ok].y)){
                            // reach() may shorten the remaining range toward side 0. The attack
                            // starts only if the shortened reach still touches the target's bottom
                            // edge.
                            if(this.boundsA[1]-this.world.reach(this.boundsA,0,this.world.sprites[ok].range-(this.world.sprites[ok].y-this.boundsA[1]),1)<=this.boundsB[1]+this.boundsB[3]){
                                // Units with range over 48 first step away from a target closer
                                // than 48 on this axis. They attack in place only when tryMove
                                // fails.
                                if((this.world.sprites[ok].range>48)&&(this.world.sprites[ok].y-this.world.sprites[this.world.sprites[ok].target].y<=48)){
                                    if(!tryMove(ok,this.world.sprites[ok].x,this.world.sprites[ok].y+this.world.sprites[ok].speed,this.world.sprites[ok].speed)){
                                        this.world.sprites[ok].direction=0;
                                        setUnitState(ok,(byte)5);
                                        OP=1;
                                    }
                                }
                                else{
                                    this.world.sprites[ok].direction=0;
                                    setUnitState(ok,(byte)5);
                                    OP=1;
                                }
                            }
                        }
                        else if((this.boundsB[1]<this.world.sprites[ok].y+this.world.sprites[ok].range)&&(this.world.sprites[this.world.sprites[ok].target].y>=this.world.sprites[ok].y)
                                &&(this.boundsA[1]+this.boundsA[3]+this.world.reach(this.boundsA,2,this.world.sprites[ok].range-(this.boundsA[1]+this.boundsA[3]-this.world.sprites[ok].y),1)>=this.boundsB[1])){
                            if((this.world.sprites[ok].range>48)&&(this.world.sprites[this.world.sprites[ok].target].y-this.world.sprites[ok].y<=48)){
                                if(!tryMove(ok,this.world.sprites[ok].x,this.world.sprites[ok].y-this.world.sprites[ok].speed,this.world.sprites[ok].speed)){
                                    this.world.sprites[ok].direction=2;
                                    setUnitState(ok,(byte)5);
                                    OP=1;
                                }
                            }
                            else{
                                this.world.sprites[ok].direction=2;
                                setUnitState(ok,(byte)5);
                                OP=1;
                            }
                        }
                    }
                    else if((this.boundsB[1]+this.boundsB[3]>=this.world.sprites[ok].y)&&(this.boundsB[1]<=this.world.sprites[ok].y)){
                        if((this.boundsB[0]+this.boundsB[2]>this.world.sprites[ok].x-this.world.sprites[ok].range)&&(this.world.sprites[this.world.sprites[ok].target].x<=this.world.sprites[ok].x)){
                            if(this.boundsA[0]-this.world.reach(this.boundsA,3,this.world.sprites[ok].range-(this.world.sprites[ok].x-this.boundsA[0]),1)<=this.boundsB[0]+this.boundsB[2]){
                                if((this.world.sprites[ok].range>48)&&(this.world.sprites[ok].x-this.world.sprites[this.world.sprites[ok].target].x<=48)){
                                    if(!tryMove(ok,this.world.sprites[ok].x+this.world.sprites[ok].speed,this.world.sprites[ok].y,this.world.sprites[ok].speed)){
                                        this.world.sprites[ok].direction=3;
                                        setUnitState(ok,(byte)5);
                                        OP=1;
                                    }
                                }
                                else{
                                    this.world.sprites[ok].direction=3;
                                    setUnitState(ok,(byte)5);
                                    OP=1;
                                }
                            }
                        }
                        else if((this.boundsB[0]<this.world.sprites[ok].x+this.world.sprites[ok].range)&&(this.world.sprites[this.world.sprites[ok].target].x>=this.world.sprites[ok].x)
                                &&(this.boundsA[0]+this.boundsA[2]+this.world.reach(this.boundsA,1,this.world.sprites[ok].range-(this.boundsA[0]+this.boundsA[2]-this.world.sprites[ok].x),1)>=this.boundsB[0])){
                            if((this.world.sprites[ok].range>48)&&(this.world.sprites[this.world.sprites[ok].target].x-this.world.sprites[ok].x<=48)){
                                if(!tryMove(ok,this.world.sprites[ok].x-this.world.sprites[ok].speed,this.world.sprites[ok].y,this.world.sprites[ok].speed)){
                                    this.world.sprites[ok].direction=1;
                                    setUnitState(ok,(byte)5);
                                    OP=1;
                                }
                            }
                            else{
                                this.world.sprites[ok].direction=1;
                                setUnitState(ok,(byte)5);
                                OP=1;
                            }
                        }
                    }
                }
                // Kind 19 with subState 16 to 19 switches to state 2 instead of chasing.
                if(OP==0){
                    if(19==this.world.sprites[ok].kind&&this.world.sprites[ok].subState>=16&&this.world.sprites[ok].subState<20){
                        setUnitState(ok,(byte)2);
                    }
                    else{
                        tryMove(ok,this.world.sprites[this.world.sprites[ok].target].x,this.world.sprites[this.world.sprites[ok].target].y,this.world.sprites[ok].speed);
                        // Still standing at startX/startY after tryMove means no progress was
                        // made, so the target is given up and kept in prevTarget.
                        if((this.world.sprites[ok].x==this.world.sprites[ok].startX)&&(this.world.sprites[ok].y==this.world.sprites[ok].startY)){
                            this.world.sprites[ok].prevTarget=this.world.sprites[ok].target;
                            this.world.sprites[ok].target=-1;
                        }
                    }
                }
            }
            // While a target exists, updateAi is skipped even when reloading.
            return;
        }
        updateAi(ok);
    }

    // 丢弃失效或离开守备范围的目标，并在范围内选出最近的敌方单位
    public void findTarget(int ok){
        int nearest=-1;
        // A target is dropped at 2*radius+range from home on either axis but only picked up within
        // radius+range, so a chase does not flicker at the edge. For example, radius 40 and range
        // 24 acquire within 64 and release beyond 104.
        if((this.world.sprites[ok].target>-1)&&((8==this.world.sprites[this.world.sprites[ok].target].state)||(0==this.world.sprites[this.world.sprites[ok].target].state)||(Math.abs(this.world.sprites[this.world.sprites[ok].target].x-this.world.sprites[ok].homeX)>(this.world.sprites[ok].radius<<1)+this.world.sprites[ok].range)||(Math.abs(this.world.sprites[this.world.sprites[ok].target].y-this.world.sprites[ok].homeY)>(this.world.sprites[ok].radius<<1)+this.world.sprites[ok].range))){
            this.world.sprites[ok].target=-1;
        }
        if(this.world.sprites[ok].target==-1){
            for(int i=this.activeCount-1;i>=0;i--){
                if((-1!=this.world.sprites[this.activeSprites[i]].team)&&(this.world.sprites[this.activeSprites[i]].team!=this.world.sprites[ok].team)&&(8!=this.world.sprites[this.activeSprites[i]].state)&&(0!=this.world.sprites[this.activeSprites[i]].state)&&(Math.abs(this.world.sprites[this.activeSprites[i]].x-this.world.sprites[ok].homeX)<=this.world.sprites[ok].radius+this.world.sprites[ok].range)&&(Math.abs(this.world.sprites[this.activeSprites[i]].y-this.world.sprites[ok].homeY)<=this.world.sprites[ok].radius+this.world.sprites[ok].range
                )){
                    if(nearest==-1){
                        this.world.sprites[ok].target=this.activeSprites[i];
                        nearest=Math.abs(this.world.sprites[this.activeSprites[i]].x-this.world.sprites[ok].x)+Math.abs(this.world.sprites[this.activeSprites[i]].y-this.world.sprites[ok].y);
                    }
                    else{
                        int distance=Math.abs(this.world.sprites[this.activeSprites[i]].x-this.world.sprites[ok].x)+Math.abs(this.world.sprites[this.activeSprites[i]].y-this.world.sprites[ok].y);
                        // Distance is Manhattan distance from the unit's current position, not
                        // from home. Strict < keeps the first match on ties, which is the highest
                        // activeSprites slot because the scan runs backwards.
                        if(distance<nearest){
                            this.world.sprites[ok].target=this.activeSprites[i];
                            nearest=distance;
                        }
                    }
                }
            }
        }
    }

    // 检查关卡胜负并倒计时显示结果文字
    public void updateState(){
        int OP=0;
        // While dataFlag counts down, no win or loss checks run. When it reaches 0, the stage is
        // left with state 40.
        if(this.dataFlag>0){
            this.dataFlag-=1;
            if(this.dataFlag==0){
                this.mode=0;
                this.bonus=0;
                this.delayCounter=0;
                this.state=40;
                // keyHeld 2 marks a defeat and keyHeld 1 a victory. The selected slot is cleared
                // or started to match.
                if(this.keyHeld==2){
                    if(this.selectedIndex2>-1){
                        GameData.expireTimes[this.selectedIndex2]=-1L;
                        GameData.statuses[this.selectedIndex2]=0;
                        releaseSlot(this.selectedIndex2,(byte)2);
                    }
                }
                else{
                    if((this.keyHeld==1)&&(this.selectedIndex2>-1)){
                        GameData.statuses[this.selectedIndex2]=2;
                        GameData.startTimes[this.selectedIndex2]=GameClock.now;
                        GameData.expireTimes[this.selectedIndex2]=GameClock.now+Tables.durations[this.selectedIndex2];
                        applySlot(this.selectedIndex2);
                        if(Settings.items[2].state==1){
                            this.bonus=-3;
                        }
                    }
                }
            }
        }
        else{
            if(((this.controlFlags&0x2)==2)&&(this.keyHeld==0)){
                OP=1;
                // Scans all spriteCount sprites, not just active ones. Victory needs every
                // category-2 sprite to be in state 0.
                for(int Y=this.world.spriteCount-1;Y>=0;Y--){
                    if((2==this.world.sprites[Y].category)&&(0!=this.world.sprites[Y].state)){
                        OP=0;
                        break;
                    }
                }
                if(OP!=0){
                    if(!TaskScheduler.wakePending()){
                        this.dataFlag=14;
                        this.cooldown=0;
                        this.delayCounter=0;
                        this.frameTable=Tables.victoryLines;
                        for(int i=0;i<this.frameTable.length;i++){
                            this.cooldown+=this.frameTable[i].length;
                        }
                        // The result text stays up for 14 ticks plus one tick per entry across all
                        // lines. For example, lines of 10 and 6 give 30 ticks.
                        this.dataFlag+=this.cooldown;
                    }
                    // keyHeld becomes 1 even when a wake is pending, but the countdown is only
                    // started when none is. keyHeld 1 stops this check from running again.
                    this.keyHeld=1;
                }
                // Runs after the victory check, so a defeat in the same tick overrides it.
                if((this.targetIndex>-1)&&(3==this.world.sprites[this.targetIndex].state)){
                    this.keyHeld=2;
                    this.frameTable=Tables.defeatLines;
                    this.dataFlag=14;
                    this.cooldown=0;
                    this.delayCounter=0;
                    for(int i=0;i<this.frameTable.length;i++){
                        this.cooldown+=this.frameTable[i].length;
                    }
                    this.dataFlag+=this.cooldown;
                }
            }
            // With bit 0x8 set, targetIndex must be a valid sprite index, because there is no -1
            // check here.
            if(((this.controlFlags&0x8)==8)&&(3==this.world.sprites[this.targetIndex].state)){
                this.keyHeld=2;
                this.frameTable=Tables.defeatLines;
                this.dataFlag=14;
                this.cooldown=0;
                this.delayCounter=0;
                for(int i=0;i<this.frameTable.length;i++){
                    this.cooldown+=this.frameTable[i].length;
                }
                this.dataFlag+=this.cooldown;
            }
            if((this.controlFlags&0x4)==4){
                if(this.keyHeld==1){
                    this.delayCounter=0;
                }
                // With bit 0x4 the outcome is decided when delayCounter runs out: bit 0x8 set
                // means victory, otherwise defeat. Victory already reached (keyHeld 1) stops the
                // timer.
                if(this.delayCounter>0){
                    this.delayCounter-=1;
                    if(this.delayCounter==0){
                        if((this.controlFlags&0x8)==8){
                            this.keyHeld=1;
                            this.frameTable=Tables.victoryLines;
                        }
                        else{
                            this.keyHeld=2;
                            this.frameTable=Tables.defeatLines;
                        }
                        this.dataFlag=14;
                        this.cooldown=0;
                        for(int i=0;i<this.frameTable.length;i++){
                            this.cooldown+=this.frameTable[i].length;
                        }
                        this.dataFlag+=this.cooldown;
                    }
                }
            }
        }
    }

    // 处理单位复活倒计时，然后更新移动与碰撞
    public void updateSprites2(){
        for(int i1=this.activeCount-1;i1>=0;i1--){
            // Reads as ((no 0x2 flag and category not 6, 7 or 27) or kind 12) and timer > 0. Kind
            // 12 always counts down.
            if((((this.controlFlags&0x2)!=2)&&(6!=this.world.sprites[this.activeSprites[i1]].category)&&(7!=this.world.sprites[this.activeSprites[i1]].category)&&(27!=this.world.sprites[this.activeSprites[i1]].category)||(12==this.world.sprites[this.activeSprites[i1]].kind))&&(this.world.sprites[this.activeSprites[i1]].timer>0)){
                this.world.sprites[this.activeSprites[i1]].timer-=1;
                // At tick 5 the unit is already placed at home in its pose with animation 112,
                // ahead of the full reset at 0. Kind 12 skips this.
                if((this.world.sprites[this.activeSprites[i1]].timer==5)&&(12!=this.world.sprites[this.activeSprites[i1]].kind)){
                    this.world.sprites[this.activeSprites[i1]].x=this.world.sprites[this.activeSprites[i1]].homeX;
                    this.world.sprites[this.activeSprites[i1]].y=this.world.sprites[this.activeSprites[i1]].homeY;
                    this.world.sprites[this.activeSprites[i1]].direction=this.world.sprites[this.activeSprites[i1]].baseDirection;
                    setUnitState(this.activeSprites[i1],this.world.sprites[this.activeSprites[i1]].pose);
                    this.world.sprites[this.activeSprites[i1]].playAnimation((short)112);
                }
                if(this.world.sprites[this.activeSprites[i1]].timer==0){
                    // Undo the previous doubling before rerolling so power never compounds across
                    // respawns. For example, 100 becomes 200 when flipped, then returns to 100
                    // before the next roll.
                    if(this.world.sprites[this.activeSprites[i1]].flip){
                        // Halving precedes the reroll so power returns to its base value.
                        this.world.sprites[this.activeSprites[i1]].power>>=1;
                    }
                    // 1/30 的几率复活为强化单位
                    if(MathUtil.random(30)==0){
                        this.world.sprites[this.activeSprites[i1]].flip=true;
                    }
                    else{
                        this.world.sprites[this.activeSprites[i1]].flip=false;
                    }
                    this.world.sprites[this.activeSprites[i1]].x=this.world.sprites[this.activeSprites[i1]].homeX;
                    this.world.sprites[this.activeSprites[i1]].y=this.world.sprites[this.activeSprites[i1]].homeY;
                    if(this.world.sprites[this.activeSprites[i1]].flip){
                        this.world.sprites[this.activeSprites[i1]].power<<=1;
                    }
                    // hp is refilled to the possibly doubled power.
                    this.world.sprites[this.activeSprites[i1]].hp=this.world.sprites[this.activeSprites[i1]].power;
                    this.world.sprites[this.activeSprites[i1]].startX=this.world.sprites[this.activeSprites[i1]].x;
                    this.world.sprites[this.activeSprites[i1]].startY=this.world.sprites[this.activeSprites[i1]].y;
                    this.world.sprites[this.activeSprites[i1]].direction=this.world.sprites[this.activeSprites[i1]].baseDirection;
                    if(12==this.world.sprites[this.activeSprites[i1]].kind){
                        // Kind 12 respawns 28 left of home in state 4 instead of its pose.
                        this.world.sprites[this.activeSprites[i1]].x=this.world.sprites[this.activeSprites[i1]].homeX-28;
                        setUnitState(this.activeSprites[i1],(byte)4);
                    }
                    else{
                        setUnitState(this.activeSprites[i1],this.world.sprites[this.activeSprites[i1]].pose);
                    }
                }
            }
        }
        moveSprites();
        resolveCollisions();
    }

    /**
     * 处理所有单位的移动与AI
     */
    public void moveSprites(){
        for(int i = activeCount - 1; i >= 0; i--){
            int k = activeSprites[i];
            if (k == world.heroIndex || k == world.baseIndex || world.sprites[k].state == 0) continue;

            if (world.sprites[k].kind == 17){
                stepUnit(k);
            } else if (world.sprites[k].kind == 11){
                tryJoin(k);
            } else if (world.sprites[k].kind == 86){
                updateAlert(k);
            } else if (world.sprites[k].kind == 157){
                updateAggro(k);
            } else if (world.sprites[k].kind == 27){
                aimUnit(k);
            } else if (world.sprites[k].kind == 130){
                chaseTarget(k);
            } else if (world.sprites[k].speed > 0){
                if (world.sprites[k].state != 3 && world.sprites[k].state != 4){
                    // 场景中额外生成的单位按方向直线移动，碰到阻挡即停止
                    if (k >= world.spriteCount && world.sprites[k].state == 1){
                        switch (world.sprites[k].direction) {
                            case 0:
                                world.sprites[k].y -= world.sprites[k].speed;
                                break;
                            case 1:
                                world.sprites[k].x += world.sprites[k].speed ;
                                break;
                            case 2:
                                world.sprites[k].y += world.sprites[k].speed ;
                                break;
                            case 3:
                                world.sprites[k].x -= world.sprites[k].speed ;
                                break;
                            case 4:
                                // 7/10 approximates 1/√2, so diagonal speed roughly matches
                                // straight speed. Speed 10 moves 7 on each axis. Truncation makes
                                // speed 1 give 0, so that unit does not move diagonally.
                                world.sprites[k].x += world.sprites[k].speed * 7 / 10;
                                world.sprites[k].y -= world.sprites[k].speed * 7 / 10;
                                break;
                            case 5:
                                world.sprites[k].x += world.sprites[k].speed * 7 / 10;
                                world.sprites[k].y += world.sprites[k].speed * 7 / 10;
                                break;
                            case 6:
                                world.sprites[k].x -= world.sprites[k].speed * 7 / 10;
                                world.sprites[k].y += world.sprites[k].speed * 7 / 10;
                                break;
                            case 7:
                                world.sprites[k].x -= world.sprites[k].speed * 7 / 10;
                                world.sprites[k].y -= world.sprites[k].speed * 7 / 10;
                                break;
                            default:
                                break;
                        }
                        if (world.tileAt(world.sprites[k].x, world.sprites[k].y) == 1) {
                            setUnitState(k, (byte) 0);
                        }
                    }
                } else if (world.sprites[k].category == 3){
                    // 沿路径节点行走，到达节点时执行节点脚本
                    if (world.sprites[k].state == 4 && world.sprites[k].nodeIndex > -1) {
                        // The anchor's timer and startX fields serve as the node's target x and y.
                        // A false result from tryMove counts as reaching the node.
                        if (!tryMove(k, world.anchors[world.sprites[k].nodeIndex].timer,
                                world.anchors[world.sprites[k].nodeIndex].startX,
                                world.sprites[k].speed)) {
                            if (this.matchesFlags(world.anchors[world.sprites[k].nodeIndex].triggerFlags, 1)) {
                                this.runScriptCommand(world.anchors[world.sprites[k].nodeIndex], this.findSpriteIndex(world.anchors[world.sprites[k].nodeIndex], k, -1), -1);
                            }
                            // Advancing to a nextLink of -1 stops the walk, because the loop
                            // requires nodeIndex > -1.
                            world.sprites[k].nodeIndex = world.anchors[world.sprites[k].nodeIndex].nextLink;
                        }
                    } else if (world.sprites[k].pose == 4) {
                        updateAi(k);
                    }
                } else {
                    moveAttacker(k);
                }
            }
        }
    }

    /**
     * 解决碰撞信息
     */
    public void resolveCollisions(){
        for(int i1 = this.activeCount - 1; i1 >= 0; i1--) {
            int j1 = this.activeSprites[i1];
            if (this.world.sprites[j1].state == 0 || this.world.sprites[j1].state == 8) continue;
            // Each unordered pair is visited once. The sign of collisionOrder picks which side
            // acts, and 0 means they ignore each other.
            for(int b = i1 - 1; b >= 0; --b) {
                int l1 = this.activeSprites[b];
                if (this.world.sprites[l1].state != 0 && this.world.sprites[l1].state != 8) {
                    // 由两者类别决定碰撞处理的先后
                    byte order = collisionOrder((short) this.world.sprites[j1].category, (short) this.world.sprites[l1].category);
                    if (order > 0) {
                        collidePair(j1, l1);
                    }

                    if (order < 0) {
                        collidePair(l1, j1);
                    }
                }
            }
        }
    }

    /**
     * 处理碰撞
     * @param tot 主动方单位
     * @param t 被动方单位
     */
    public void collidePair(int tot, int t){
        if (MathUtil.intersect(this.world.sprites[tot].getBounds(52), this.world.sprites[t].getBounds(52)) > 0) {
            this.handleCollision(tot, t);
        } else if (this.world.sprites[tot].category == 0 && this.world.sprites[t].category == 3 && this.world.sprites[t].trigger.height != -1 && this.world.sprites[t].trigger.triggerMode == 1 && Math.abs(this.world.sprites[tot].x - this.world.sprites[t].x) + Math.abs(this.world.sprites[tot].y - this.world.sprites[t].y) < 48) {
            this.triggerEvent(tot, t);
        }

        if (this.world.sprites[t].trigger.triggerMode == 2) {
            // 离开触发区域后重新启用触发
            int[] i11 = new int[4];
            // The re-arm test uses a square of side max(width, height) centred on tot. For
            // example, 16x24 gives a 24x24 box from x-12, y-12. The trigger goes back to mode 1
            // only once tot is fully outside it.
            i11[2] = Math.max(this.world.sprites[tot].boundsWidth(), this.world.sprites[tot].boundsHeight());
            i11[3] = i11[2];
            i11[0] = this.world.sprites[tot].x - (i11[2] >> 1);
            i11[1] = this.world.sprites[tot].y - (i11[3] >> 1);
            if (MathUtil.intersect(i11, this.world.sprites[t].getBounds(52)) <= 0) {
                this.world.sprites[t].trigger.triggerMode = 1;
            }
        }

        if (this.world.sprites[t].category == 6 || this.world.sprites[t].category == 7) {
            // t's attack box (51) is tested against tot's body (52). t is then removed unless it
            // is kind 61.
            if (MathUtil.intersect(this.world.sprites[t].getBounds(51), this.world.sprites[tot].getBounds(52)) > 0) {
                this.applyDamage(t, tot);
                if (this.world.sprites[t].kind != 61) {
                    setUnitState(t, (byte) 0);
                }
            }
        } else if (this.world.sprites[tot].team != this.world.sprites[t].team && this.world.sprites[t].category != 3) {
            // Either side in state 5 attacks, so both may hit each other in one pass.
            if (this.world.sprites[tot].state == 5) {
                this.interactWith(tot, t);
            }

            if (this.world.sprites[t].state == 5) {
                this.interactWith(t, tot);
            }
        }

    }

    /**
     * 攻击判定
     * @param id 攻击方单位
     * @param c 受击方单位
     */
    public void interactWith(int id, int c){
        // The hero ignores the victim's immunity.
        if (this.world.sprites[c].immunity <= 0 || id == this.world.heroIndex) {
            // A hero hit on kind 167 deals no damage until subState reaches 27. Each hit steps the
            // frame 1→24→25→26→27 instead.
            if (id != this.world.heroIndex || this.world.sprites[c].kind != 167 || this.world.sprites[c].subState == 27) {
                // A power or hp of -1 marks a unit that cannot be damaged.
                if (this.world.sprites[c].power == -1 || this.world.sprites[c].hp == -1) {
                    return;
                }

                // Category 1 attackers only hurt their own target.
                if (this.world.sprites[id].category == 1 && this.world.sprites[id].target != c) {
                    return;
                }

                // Kind 19 in state 3 or 4 cannot be hit.
                if (this.world.sprites[c].kind != 19 || this.world.sprites[c].state != 3 && this.world.sprites[c].state != 4) {
                    if (MathUtil.intersect(this.world.sprites[id].getBounds(51), this.world.sprites[c].getBounds(52)) > 0) {
                        this.applyDamage(id, c);
                        this.world.sprites[id].target = c;
                        // The victim retaliates unless it is the base, or it is the hero and the
                        // hero already has a target.
                        if (c != this.world.baseIndex && (c != this.world.heroIndex || this.world.sprites[this.world.heroIndex].target == -1)) {
                            this.world.sprites[c].target = id;
                        }
                    }

                    return;
                }
            } else {
                if (MathUtil.intersect(this.world.sprites[id].getBounds(51), this.world.sprites[c].getBounds(52)) > 0) {
                    if (this.world.sprites[c].subState == 1) {
                        this.world.sprites[c].setAnimFrame(24);
                    } else if (this.world.sprites[c].subState == 24) {
                        this.world.sprites[c].setAnimFrame(25);
                    } else if (this.world.sprites[c].subState == 25) {
                        this.world.sprites[c].setAnimFrame(26);
                    } else {
                        this.world.sprites[c].setAnimFrame(27);
                    }

                    this.notifyItem(id, c);
                }

                return;
            }

        }
    }

    /**
     * 计算并施加伤害
     * @param attacker 攻击方单位
     * @param victim 受击方单位
     */
    public void applyDamage(int attacker, int victim) {
        // cheatMode makes the hero take no damage.
        if (cheatMode && victim == this.world.heroIndex) return;

        if ((this.world.sprites[attacker]).category == 4) {
            // Category 4 attackers take 5% of the victim's power per hit and never kill: at or
            // below that amount, hp is left at 1. For example, power 200 gives 10.
            this.damage = (this.world.sprites[victim]).power / 20;
            if ((this.world.sprites[victim]).hp <= this.damage) {
                this.damage = (this.world.sprites[victim]).hp - 1;
                (this.world.sprites[victim]).hp = 1;
            } else this.adjustHealth(victim, -this.damage);
        } else {
            if (attacker == this.world.heroIndex) {
                // The hero's attack is recomputed on every hit. State 5 and state 6 use different
                // bases.
                if ((this.world.sprites[attacker]).state == 5) {
                    (this.world.sprites[attacker]).attack = (short)(GameData.computeAttack(0) + GameData.rollAttack());
                    if ((this.world.sprites[attacker]).subState == 20 + (this.world.sprites[attacker]).direction) {
                        this.alertTimer = 5;
                    }
                } else if ((this.world.sprites[attacker]).state == 6) {
                    (this.world.sprites[attacker]).attack = (short)(GameData.computeAttack((int) GameData.baseAttack) + GameData.rollAttack());
                }
            } else if ((this.world.sprites[attacker]).kind == 61) {
                this.alertTimer = 5;
            } else if (victim == this.world.heroIndex) {
                (this.world.sprites[victim]).defense = (short)(GameData.rollDefense() - GameData.baseDefense());
            }

            // attack*defense/100 truncates first, then is scaled by 100/(90..110) for about ±10%
            // spread, with a floor of 1. For example, attack 50 and defense 80 give 40, and the
            // final value lands between 36 and 44.
            this.damage = Math.max(1, (this.world.sprites[attacker]).attack * (this.world.sprites[victim]).defense / 100 * 100 / (90 + MathUtil.random(21)));
            // Flipped (boosted) attackers deal 1.5x damage, truncated.
            if ((this.world.sprites[attacker]).flip) {
                this.damage = this.damage * 3 >> 1;
            }

            if (cheatMode && attacker == this.world.heroIndex) {
                this.damage = (this.world.sprites[victim]).hp;
            }

            this.adjustHealth(victim, -this.damage);
        }

        // The number is shown 2 pixels above the victim's head.
        this.addParticle(this.damage, (this.world.sprites[victim]).x, (this.world.sprites[victim]).y - (this.world.sprites[victim]).height - 2, 0);
        if ((this.world.sprites[victim]).hp > 0) {
            this.notifyItem(attacker, victim);
        } else {
            if (attacker == this.world.heroIndex) {
                this.announceItem(victim);
            }

            // On stage 30, each category-2 kill costs targetIndex 50 hp.
            if (stageId == 30 && (this.world.sprites[victim]).category == 2) {
                this.alertTimer = 5;
                this.adjustHealth(this.targetIndex, -50);
                this.addParticle(50, (this.world.sprites[this.targetIndex]).x, (this.world.sprites[this.targetIndex]).y - (this.world.sprites[this.targetIndex]).height - 2, 0);
            }

            if ((this.world.sprites[victim]).kind == 19) {
                this.notifyItem(attacker, victim);
            } else if ((this.world.sprites[victim]).kind == 10) {
                this.notifyItem(attacker, victim);
            } else if ((this.world.sprites[victim]).category == 2) {
                (this.world.sprites[victim]).playAnimation((short)110);
            } else {
                this.notifyItem(attacker, victim);
            }

            (this.world.sprites[attacker]).target = -1;
            (this.world.sprites[attacker]).prevTarget = -1;
            (this.world.sprites[victim]).target = -1;
            (this.world.sprites[victim]).prevTarget = -1;
        }
    }

    /**
     * 处理碰撞
     * @param a 主动方单位
     * @param b 被动方单位
     */
    public void handleCollision(int a, int b){
        if (!this.world.sprites[b].explosive && this.world.sprites[a].solid != 0 && this.world.sprites[b].solid != 0) {
            // 由正在移动的一方让开
            if (this.world.sprites[a].x != this.world.sprites[a].startX && this.world.sprites[b].x == this.world.sprites[b].startX || this.world.sprites[a].y != this.world.sprites[a].startY && this.world.sprites[b].y == this.world.sprites[b].startY) {
                this.collideWith(a, b);
            } else {
                this.collideWith(b, a);
            }
        }

        // An explosive b hits a only once per reloadTime and never hits its own team. Kind 41
        // switches to state 2 after hitting.
        if (this.world.sprites[b].explosive && this.world.sprites[b].reloadTimer == 0 && this.world.sprites[b].team != this.world.sprites[a].team && this.world.sprites[a].immunity == 0) {
            this.applyDamage(b, a);
            this.world.sprites[b].reloadTimer = this.world.sprites[b].reloadTime;
            if ((this.world.sprites[b]).kind == 41) {
                setUnitState(b, (byte) 2);
            }
        }

        // Mode 1 fires on contact. Mode 2 fires again while overlapping only when flag bit 4 is
        // set.
        if (this.world.sprites[b].trigger.height != -1 && (this.world.sprites[b].trigger.triggerMode == 1 || this.world.sprites[b].trigger.triggerMode == 2 && (this.world.sprites[b].trigger.triggerFlags & 4) == 4)) {
            this.triggerEvent(a, b);
        }

    }

    /**
     * 执行单位触发器的脚本
     * @param ay 触发的单位
     * @param ba 带触发器的单位
     */
    public void triggerEvent(int ay, int ba){
        // Trigger flags must match bit 1 before the script runs.
        if (!this.matchesFlags(world.sprites[ba].trigger.triggerFlags, 1)) {
            return;
        }
        int index = findSpriteIndex(world.sprites[ba].trigger, ay, ba);
        this.runScriptCommand(world.sprites[ba].trigger, index, ba);
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{	
    GameCanvas2 game;
	Level world;
	
	protected int state;
	protected int activeState;
	protected int baseState;

    private int pendingAction2;

	public static int endSoundId;

	private int[] activeIds;
	private int activeCount;
	private int cursorY;
	
	public int shakeOffset;
	
	public int cameraX;
	public int cameraY;

	public boolean inputLocked;

	public static byte currentSlot;
		
	public int[] particleMaxFrames;
	
	//dial level data
	public byte skillLevel;
	public byte animStep;
	public byte dialAngle;
	public int dialX;
	public int dialY;
	
	//星图状态变量
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	public int selectedIndex;
	public int maxHealth;
	public int bonusCount;
	public int pieceCount; //目标地点的序号
	public int cursorOffset;
	public int cycleStart;
	
	public int enemyCount;
	
	public boolean[] flags;
	public char[] charBuffer;

	//label
	public int labelColor;	
	
	private int frameCounter;
	
	private void paintBackground(Graphics g)
	{	
		// Slide modes above 0 index ImageBank.images with endSoundId, so nothing is drawn until it
		// is set.
		if(game.slideMode>0&&endSoundId==-1)
			return ;
		g.setFont(game.smallFont);
		if(game.slideMode==-1){
			paintScene(g);
			MathUtil.fadeRect(g,0,0,240,320,0xffffff,game.slideFrames>>1);
		}else if(game.slideMode==0){
			g.setColor(0xffffff);
			g.fillRect(0,0,240,320);
			MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideFrames);
		}else if(game.slideMode==1){
			//image scrolls vertically
			g.setClip(0,0,240,320);
			g.setColor(0x000000);
			g.fillRect(0,0,240,320);
			// The first and last 3 frames of a slide fade. The fade amount passed is the distance
			// to the nearer end, 0..2. Only the frames in between show the caption band.
			if(game.slideFrames>game.slideLength-3){
				g.setClip(0,0,240,284);
				// y runs from -(h-288) when slideFrames is 0 to 0 when it equals slideLength. For
				// example, with h 448, slideLength 40 and frame 20, y is -80.
				g.drawImage(ImageBank.images[endSoundId],0,
					(-(ImageBank.images[endSoundId].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength)),
					Graphics.LEFT|Graphics.TOP);
					MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideLength-game.slideFrames);
			}else if(game.slideFrames<3){
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[endSoundId],0,
					(-(ImageBank.images[endSoundId].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength)),
					Graphics.LEFT|Graphics.TOP);
					MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideFrames);
			}else{
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[endSoundId],0,
					(-(ImageBank.images[endSoundId].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength)),
					Graphics.LEFT|Graphics.TOP);
				// The caption band is the 36 rows below the 284-row image area.
				g.setClip(0,284,240,36);
				if(game.textIndex<game.textPanel.count()){
					game.textPanel.paint(g,8,284,game.textIndex);
				}					
			}
		}else if(game.slideMode==2){
			//image scrolls horizontally
			g.setClip(0,0,240,320);
			g.setColor(0x000000);
			g.fillRect(0,0,240,320);
			if(game.slideFrames>game.slideLength-3){
				g.setClip(0,0,240,284);
				// x runs from 0 at frame 0 to -(w-240) at slideLength, so the image must be at
				// least 240 wide.
				g.drawImage(ImageBank.images[endSoundId],(-(ImageBank.images[endSoundId].getWidth()-240)*(game.slideFrames)/(game.slideLength)),
					0,
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideLength-game.slideFrames);
			}else if(game.slideFrames<3){
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[endSoundId],
					(-(ImageBank.images[endSoundId].getWidth()-240)*(game.slideFrames)/(game.slideLength)),
					0,
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideFrames);
			}else{
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[endSoundId],
					(-(ImageBank.images[endSoundId].getWidth()-240)*(game.slideFrames)/(game.slideLength)),
					0,
					Graphics.LEFT|Graphics.TOP);
				g.setClip(0,284,240,36);
				if(game.textIndex<game.textPanel.count())	
					game.textPanel.paint(g,8,284,game.textIndex);
			}
		}else if(game.slideMode==3){
			//still image
			g.setClip(0,0,240,320);
			g.setColor(0x000000);
			g.fillRect(0,0,240,320);
			if(game.slideFrames>game.slideLength-3){
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[endSoundId],0,0,
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideLength-game.slideFrames);
			}else if(game.slideFrames<3){
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[endSoundId],0,0,
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideFrames);
			}else{
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[endSoundId],0,0,
					Graphics.LEFT|Graphics.TOP);
				g.setClip(0,284,240,36);
				if(game.textIndex<game.textPanel.count())
					game.textPanel.paint(g,8,284,game.textIndex);
			}
		}else if(game.slideMode==4){
			//image scrolls vertically, other direction
			g.setClip(0,0,240,320);
			g.setColor(0x000000);
			g.fillRect(0,0,240,320);
			if(game.slideFrames>game.slideLength-3){
				g.setClip(0,0,240,284);
				// This is the mirror of mode 1: y is 0 at frame 0 and -(h-288) at slideLength.
				g.drawImage(ImageBank.images[endSoundId],0,
					-(ImageBank.images[endSoundId].getHeight()-288)+
					(ImageBank.images[endSoundId].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength),
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideLength-game.slideFrames);
			}else if(game.slideFrames<3){
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[endSoundId],0,
					-(ImageBank.images[endSoundId].getHeight()-288)+
					(ImageBank.images[endSoundId].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength),
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideFrames);
			}else{
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[endSoundId],0,
					-(ImageBank.images[endSoundId].getHeight()-288)+
					(ImageBank.images[endSoundId].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength),
					Graphics.LEFT|Graphics.TOP);
				g.setClip(0,284,240,36);
				if(game.textIndex<game.textPanel.count())
					game.textPanel.paint(g,8,284,game.textIndex);
			}
		}
	}
	
	private void resetFlags()
	{
        game.gameStarted = false;
        game.targetState = -5;
	}

	private void clearScreen(Graphics g){
		g.setColor(0x000000);
		g.fillRect(0,0,240,320);
	}
	
	private void initDialResources()
	{	
        game.unusedIndexH = game.imageCache.find("mg1");
        game.imageCache. load(game.unusedIndexH);
        game.unusedIndexF = game.imageCache.find("mg2");
		game.imageCache. load(game.unusedIndexF);
        game.unusedIndexB = game.imageCache.find("mg3");
		game.imageCache. load(game.unusedIndexB);
		skillLevel=0;animStep=0;
		dialAngle=0;
		game.timer=0;
        // The dial is centred on the 240x320 screen. For example, a 200-wide image gives dialX 20.
        dialX=(240-ImageBank.images[game.unusedIndexH].getWidth())>>1;
        dialY=(320-ImageBank.images[game.unusedIndexH].getHeight())>>1;
	}
	
	private void updateAnimation()
    {
		// A positive timer counts down to teardown: the dial images are unloaded and state returns
		// to baseState. A negative timer counts up to 0 before turning resumes.
		if(game.timer>0){
            game.timer--;
            if(game.timer==0){
                game.imageCache. unload(game.unusedIndexH);
                game.imageCache. unload(game.unusedIndexF);
                game.imageCache. unload(game.unusedIndexB);
                game.unusedIndexH=-1;
                game.unusedIndexF=-1;
                game.unusedIndexB=-1;
                game.imageCache. clean();
                state=baseState;
            }
		}else if(game.timer<0){
            game.timer++;
		}else{
			//dial turn
			if(dialAngle!=(byte)(animStep<<1)){
				if(animStep==0){
					//check direction
					if(dialAngle>8)
						dialAngle=(byte)((dialAngle+1)&0x0f);
					else
						dialAngle=(byte)((dialAngle+16-1)&0x0f);
                }else if(animStep==7){
					//check direction
					if(dialAngle<14&&dialAngle>8)
						dialAngle=(byte)((dialAngle+1)&0x0f);
					else
						dialAngle=(byte)((dialAngle+16-1)&0x0f);
                }else if(dialAngle>(byte)(animStep<<1)){
	                dialAngle=(byte)((dialAngle+16-1)&0x0f);
                }else{
					dialAngle=(byte)((dialAngle+1)&0x0f);
				} 
			}
			//all marks set
			if(skillLevel==(byte)-1){
                // (byte)-1 means all eight marks are set, so this starts a 2-frame exit.
                game.timer=2;//2帧
			}
		}			
	}

    private void drawDial(Graphics g)
    {
        // The dial is drawn only in activeState, because the images are unloaded once the exit
        // timer reaches 0.
        if(state!=activeState) return;
        g.setColor(0x000000);g.setClip(0,0,240,320);
        g.fillRect(0,0,240,320);
        g.drawImage(ImageBank.images[game.unusedIndexH],dialX,dialY,Graphics.LEFT|Graphics.TOP);
        int loop;
        for(loop=7;loop>=0;loop--){
            if(((skillLevel>>>loop)&1)==1){
                g.drawImage(ImageBank.images[game.unusedIndexB],dialX+GameData2.markOffsets[loop][0],dialY+GameData2.markOffsets[loop][1],Graphics.LEFT|Graphics.TOP);
            }
        }
		//draw pointer pieces
	    loop=dialAngle;
	    g.setClip(dialX+GameData2.pointerOffsets[(byte)(loop)][0],dialY+GameData2.pointerOffsets[(byte)(loop)][1],16,16);
        // Each pointer piece is one 16x16 cell cut from a horizontal strip. The clip keeps one
        // cell, and the image is shifted left by ((loop+4)&7)*16 to pick the column. For example
        // loop 4 gives column 0, and loop 0 or 8 gives column 4, at x offset -64.
        g.drawImage(ImageBank.images[game.unusedIndexF],
            dialX+GameData2.pointerOffsets[(byte)(loop)][0]-(((byte)(loop+4)&7)<<4),
            dialY+GameData2.pointerOffsets[(byte)(loop)][1],Graphics.LEFT|Graphics.TOP);
	    loop=(byte)(dialAngle+4)&0x0f;
	    g.setClip(dialX+GameData2.pointerOffsets[(byte)(loop)][0],dialY+GameData2.pointerOffsets[(byte)(loop)][1],16,16);
        g.drawImage(ImageBank.images[game.unusedIndexF],
            dialX+GameData2.pointerOffsets[(byte)(loop)][0]-(((byte)(loop+4)&7)<<4),
            dialY+GameData2.pointerOffsets[(byte)(loop)][1],Graphics.LEFT|Graphics.TOP);	
	    loop=(byte)(dialAngle+12)&0x0f;
	    g.setClip(dialX+GameData2.pointerOffsets[(byte)(loop)][0],dialY+GameData2.pointerOffsets[(byte)(loop)][1],16,16);
        g.drawImage(ImageBank.images[game.unusedIndexF],
            dialX+GameData2.pointerOffsets[(byte)(loop)][0]-(((byte)(loop+4)&7)<<4),
            dialY+GameData2.pointerOffsets[(byte)(loop)][1],Graphics.LEFT|Graphics.TOP);
        if(game.timer!=0)
            MathUtil.fadeRect(g,0,0,240,320,0x000000,game.timer);
    }

    private void handleKey(int key)
	{    
		// Keys are ignored while the pointer is still turning or a timer runs.
		if((byte)((dialAngle)&0x0f)!=(byte)(animStep<<1))
			return;
		if(game.timer!=0) return;
        switch(key)
        {
            case 4:
                // Adding 7 mod 8 steps one mark back, so from mark 0 it wraps to 7.
                animStep=(byte)((animStep+7)&7);break;
			case 5:
				//toggle the selected mark and its two neighbours
				if(((skillLevel>>>animStep)&1)==1){
                    if(animStep==7) skillLevel&=~(0x01<<7);
                    else skillLevel&=~(0x01<<animStep);
				}else{
                    if(animStep==7) skillLevel|=(0x01<<7);
                    else skillLevel|=(0x01<<animStep);
				}
				// The neighbours are two marks either side, mod 8.
				if(((skillLevel>>>((animStep+2)&7))&1)==1){
                    if(((animStep+2)&7)==7) skillLevel&=~(0x01<<7);
                    else skillLevel&=~(0x01<<((animStep+2)&7));
				}else{
                    if(((animStep+2)&7)==7) skillLevel|=(0x01<<7);
                    else skillLevel|=(0x01<<((animStep+2)&7));
				}
				if(((skillLevel>>>((animStep+6)&7))&1)==1){
                    if(((animStep+6)&7)==7) skillLevel&=~(0x01<<7);
                    else skillLevel&=~(0x01<<((animStep+6)&7));
				}else{
                    if(((animStep+6)&7)==7) skillLevel|=(0x01<<7);
                    else skillLevel|=(0x01<<((animStep+6)&7));
				}
			break;
			case 6:
            	animStep=(byte)((animStep+1)&7);break;
        }
    }
	
    private void initStarMap()
    {
        selectedIndex=0;
        maxHealth=GameData2.locations[selectedIndex][0];
        bonusCount=GameData2.locations[selectedIndex][1];
        pieceCount=0;
        cursorOffset=0;
        cycleStart=0;
        game.timer=4;
        updateLabel(selectedIndex);
            flags = new boolean[GameData2.stars.length];
        // Stars 0 and 1 are always shown. The others appear only when their node has status 4.
        flags[0]=true;
        flags[1]=true;
        if(NodeTable.nodes[6].status==4)
            flags[2]=true;
        if(NodeTable.nodes[14].status==4)
            flags[3]=true;
        if(NodeTable.nodes[24].status==4)
            flags[4]=true;
        if(NodeTable.nodes[21].status==4||NodeTable.nodes[23].status==4)
            flags[5]=true;
        if(NodeTable.nodes[12].status==4)
            flags[6]=true;
        if(NodeTable.nodes[27].status==4)
            flags[7]=true;
            if(NodeTable.nodes[29].status==4)
                flags[8]=true;
            if(NodeTable.nodes[31].status==4)
                flags[9]=true;
        game.unusedIndexQ=game.imageCache.find("galaxy");
        game.imageCache. load(game.unusedIndexQ);
        game.unusedIndexArray=new int[GameData2.stars.length];
        int tmp;
            // Only flagged stars get an image index, and unload walks the same flags.
            for(tmp=GameData2.stars.length-1;tmp>=0;tmp--)if(flags[tmp]){
                game.unusedIndexArray[tmp]=game.imageCache.find("star"+(tmp+1));
                game.imageCache. load(game.unusedIndexArray[tmp]);
            }
    }

    private void updateStarMap()
    {
        if(game.timer>0)
            game.timer--;
        else if(game.timer<0){
            game.timer++;
            if(game.timer==0){
                state=pendingAction2;
                game.imageCache. unload(game.unusedIndexQ);
                game.unusedIndexQ=-1;
                    int tmp;
                for(tmp=GameData2.stars.length-1;tmp>=0;tmp--)if(flags[tmp]){
                    game.imageCache. unload(game.unusedIndexArray[tmp]);
                    game.unusedIndexArray[tmp]=-1;
                }
                game.imageCache. clean();
            }
        }else{
            if(cursorOffset>0){
				//move the view towards the target location
				cursorOffset--;
				// This moves the view centre from the selected location toward location pieceCount
				// by (difference >> (4-cursorOffset)). The shift count must not go negative, so
				// cursorOffset must not be set above 5.
				maxHealth=GameData2.locations[selectedIndex][0]-((GameData2.locations[selectedIndex][0]-
					GameData2.locations[pieceCount][0])>>(4-cursorOffset));
				bonusCount=GameData2.locations[selectedIndex][1]-((GameData2.locations[selectedIndex][1]-
					GameData2.locations[pieceCount][1])>>(4-cursorOffset));													
            }else if(cycleStart<enemyCount)
                    cycleStart++;
        }
    }

    private void paintStarMap(Graphics g)
    {
        // The galaxy index is -1 after unloading, so this return stops painting with freed images.
        if(game.unusedIndexQ==-1) return;
        g.setClip(0,0,240,320);
        g.setColor(0x000000);
        g.fillRect(0,0,240,320);
        paintBackground2(g);
        world.paint(g,0,cameraX+world.view.offsetX+shakeOffset,
            cameraY+world.view.offsetY);
        if(game.timer>0){
            // While opening, the clip is a box centred on the view that grows with the timer. With
            // boxWidth 160 and timer 2 it starts 40 in and is 80 wide. At timer 0 the full box is
            // used. Negative timers shrink it again in mirror order.
            g.setClip(cameraX+boxX-world.view.offsetX+(boxWidth>>3)*(game.timer),
                cameraY+boxY-Math.max(0,world.view.offsetY)+
        (boxHeight>>3)*(game.timer),
                (boxWidth>>2)*(4-game.timer),
                (boxHeight>>2)*(4-game.timer));
        }
        else if(game.timer<0)
            g.setClip(cameraX+boxX-world.view.offsetX+
                (boxWidth>>3)*(game.timer+4),
            cameraY+boxY-Math.max(0,world.view.offsetY)
        +(boxHeight>>3)*(game.timer+4),
        (boxWidth>>2)*(-game.timer),
        (boxHeight>>2)*(-game.timer));
        else
            g.setClip(cameraX+boxX-world.view.offsetX,
                cameraY+boxY-Math.max(0,world.view.offsetY)
                                                        ,boxWidth,boxHeight);
        int labelY;
        int yy;
            // topLeftY holds the x of the first galaxy tile and yy its y. The tiles are anchored
            // so that the view centre (maxHealth, bonusCount) lands at the box centre. The four
            // loops below move the origin back to the last tile edge at or before boxX/boxY. This
            // also covers a negative % result.
            int topLeftY,x,y,i;
        //tile the galaxy background
        for(topLeftY=(boxX+(boxWidth>>1)-
            (maxHealth%(ImageBank.images[game.unusedIndexQ].getWidth()))),
                yy=boxY+(boxHeight>>1)-
                        (bonusCount%(ImageBank.images[game.unusedIndexQ].getHeight()));
                topLeftY>boxX;)
            topLeftY-=ImageBank.images[game.unusedIndexQ].getWidth();
        for(;(topLeftY)+
            ImageBank.images[game.unusedIndexQ].getWidth()<=boxX;)
            topLeftY+=ImageBank.images[game.unusedIndexQ].getWidth();
        for(;yy>boxY;)
            yy-=ImageBank.images[game.unusedIndexQ].getHeight();
        for(;(yy)+
            ImageBank.images[game.unusedIndexQ].getHeight()<=boxY;)
            yy+=ImageBank.images[game.unusedIndexQ].getHeight();
            for(x=topLeftY;x<boxX+boxWidth;x+=ImageBank.images[game.unusedIndexQ].getWidth())
                for(y=yy;y<boxY+boxHeight;y+=ImageBank.images[game.unusedIndexQ].getHeight()){
                    g.drawImage(ImageBank.images[game.unusedIndexQ],
                            cameraX+x-world.view.offsetX,cameraY+y-Math.max(0,world.view.offsetY),
                        Graphics.LEFT|Graphics.TOP);
                }
            //save the clip
            yy=g.getClipX();
            // yy, topLeftY, x and y are reused here to hold the current (possibly animated) clip,
            // so the frame and the actors follow the opening box.
            topLeftY=g.getClipY();
            x=g.getClipWidth();
            y=g.getClipHeight();

                // Stars are culled only horizontally, against the view span maxHealth ±
                // boxWidth/2. Only flagged stars have loaded images, so the flag must be tested
                // first.
                for(i=GameData2.stars.length-1;i>=0;i--)if(flags[i]
    &&(GameData2.stars[i][0]+ImageBank.images[game.unusedIndexArray[i]].getWidth()>maxHealth-(boxWidth>>1)&&GameData2.stars[i][0]<(maxHealth+(boxWidth>>1)))){
	         g.drawImage(ImageBank.images[game.unusedIndexArray[i]],
                     cameraX+boxX-world.view.offsetX+(boxWidth>>1)-
                 maxHealth+GameData2.stars[i][0],
	          cameraY+boxY-Math.max(0,world.view.offsetY)
	          +(boxHeight>>1)-bonusCount+
	          GameData2.stars[i][1],Graphics.LEFT|Graphics.TOP);
		  }
            g.setColor(labelColor);
              i=cameraX+boxX-world.view.offsetX+(boxWidth>>1)
	    -maxHealth+GameData2.locations[selectedIndex][0];
              labelY=cameraY+boxY-Math.max(0,world.view.offsetY)+(boxHeight>>1)
	    -bonusCount+GameData2.locations[selectedIndex][1];
          // cycleStart reveals the label in stages. At 1 it draws the corner brackets, at 2 the
          // leader line, at 3 the underline sized to the whole charBuffer, and after that one more
          // character per step. cycleStart-3 must not exceed charBuffer.length.
          if(cycleStart>3){
                g.setFont(game.font);
              // Anchor 36 is Graphics.LEFT|Graphics.BOTTOM, so the text sits just above the
              // underline at labelY-18.
              g.drawChars(charBuffer,0,cycleStart-3,i+18,labelY-20,36);
              }
          if(cycleStart>=3){
                g.drawLine(i+18,labelY-18,i+18+
                        game.font.charsWidth(charBuffer,0,charBuffer.length)
                    ,labelY-18);
              }
        if(cycleStart>=2){
            g.drawLine(i+2,labelY-2,i+18,labelY-18);
              }
        if(cycleStart>=1){//四角
            g.drawLine(i-2,labelY-2,i-1,labelY-2);
            g.drawLine(i-2,labelY-2,i-2,labelY-1);

          g.drawLine(i+2,labelY-2,i+1,labelY-2);
          g.drawLine(i+2,labelY-2,i+2,labelY-1);
            g.drawLine(i-2,labelY+2,i-1,labelY+2);
          g.drawLine(i-2,labelY+2,i-2,labelY+1);
          g.drawLine(i+2,labelY+2,i+1,labelY+2);
          g.drawLine(i+2,labelY+2,i+2,labelY+1);
          }
            g.setColor(0xffffff);
            // The box clip is restored so that the frame and the actors are confined to the box,
            // not to the label clip.
            g.setClip(yy,topLeftY,x,y);
            g.drawRect(yy,topLeftY,x-1,y-1);
            for(yy=activeCount-1;yy>=0;yy--){
                topLeftY=activeIds[yy];
	        // Actors shake horizontally by shakeOffset and vertically by half of it.
	        world.actors[topLeftY].paint(g,cameraX+world.view.offsetX+shakeOffset,
                    cameraY+world.view.offsetY+(shakeOffset>>1));
          }
    }

}

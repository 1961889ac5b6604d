public class Sprite extends Sprite2{
    int posX;
    int posY;
    int posZ;
    byte animFrame;
    int timer;
    short hitPoints = 999;
    int targetIndex = -1;
    int state;
    int scale = 1;
    int []bounds;
    int []params;
    public boolean active;
    int velocityX, velocityY;
    int flags;
    boolean actionPressed;
    static Car player;
    static Sprite partner;
    static Sprite anchor;
    public static Sprite focus;
    public static int counter;
    public static int atkMin;
    public short endIndex;


    final void updateState()
    {
    int i, v0, dir;
        // The lowest bit of DT picks the facing: when it is clear, dir is 1 and movement is toward
        // +X.
        dir = ( (DT & 1) == 0) ? 1 : 0;

        v0 = posX;
        
        tryCapture();
        // No contact is handled in states 16, 32 and 256, so a sprite being carried or removed
        // cannot trade hits with the player.
        if (!isProtected() && sweepOverlap(this, player) && state != 16 && state != 32 && state != 256)
        {
            // The sprite takes the hit when the player is fast, in animation 6, 181 or 182, or
            // airborne, unless this sprite shows animation 72. Otherwise the player takes the hit,
            // except while in animation 180.
            if ((isPlayerFast() || player.animId == 6 || player.animId == 181 || player.animId == 182 || isAirborne()) && animId != 72)   
                this.handleAction(player, 0);
            else                
            {
                if (player.animId != 180)                    
                    player.handleAction(this, 0);
            }
        }

        switch (state)
        {
            case 1:
                changeState(params[8], 6);
                flags |= 0x40000;
                if (dir != 0)
                    velocityX = 512;
                else
                    velocityX = -512;
                // The player triggers an attack only when inside the params rectangle and ahead in
                // the facing direction, at most 100 px away (25600 >> 8). player.params[17] must
                // not be positive, and this sprite must sit strictly between params[0] and
                // params[2].
                if (overlapsRect(player, this.params) && 
                ( 
                    (player.posX - v0 < 0 && dir == 0) || (player.posX - v0 > 0 && dir != 0) ) && 
                    Math.abs(player.posX - v0) <= 25600 && 
                    player.params[17] <= 0 && 
                    this.posX < params[2] && this.posX > params[0]
                    )
                {
                    changeState(params[10], 0);
                    state = 4;
                    return;
                }
                // The step that would cross params[5] going right, or params[4] going left, is
                // never taken, so the sprite stays within its patrol range.
                if ((v0 + velocityX) > params[5] && dir != 0 || (v0 + velocityX) < params[4] && dir == 0)
                {
                    changeState(params[9], 0);
                    state = 2;
                    return;
                }
                posX += velocityX;
            break;
            case 2:
                i = getFrameIndex();
                // The sprite waits on the last frame of the turn animation before reversing.
                if (i < computeBoundsCount() - 1)
                {
                    return;
                }
                if (dir != 0)
                {
                    velocityX = -512;
                    setFlipX(true);
                }
                else
                {
                    velocityX = 512;
                    setFlipX(false);
                }
                // When the sprite is off its home row, it heads back to (params[6], params[7]) in
                // about 16 steps. For example, a 3200-unit gap gives 200 per update.
                if (posY != params[7])
                {
                    velocityX = (params[6] - this.posX) >> 4;
                    velocityY = (params[7] - posY) >> 4;
                    changeState(params[8], 6);
                    state = 64;
                    return;
                }
                state = 1;
            break;
            case 4:
                i = getFrameIndex();
                if (i < computeBoundsCount() - 1)
                {
                    return;
                }
                changeState(params[11], 134);
                state = 8;
                // The current X is saved as the origin that limits the charge in state 8.
                params[6] = this.posX;
                return;
            case 8:
                // The charge runs at 6 px per update until 100 px from that origin. With animation
                // 72 it runs instead until actionPressed.
                if (Math.abs(posX - params[6]) < 25600 && animId != 72 || !actionPressed && animId == 72)
                {
                    if (dir != 0)
                        velocityX = 1536;
                    else
                        velocityX = -1536;
                    final int nextX = v0 + velocityX;
                    if (nextX > params[2] || nextX < params[0])
                    {
                        velocityX = 0;
                        state = 1;
                        return;
                    }
                    posX += velocityX;
                }
                else
                {
                    state = 1;
                    return;
                }
            break;
            case 16:
                posX += velocityX;
                posY -= velocityY;
                if(actionPressed)
                {
                    GameScreen.itemCount++;
                    changeState(params[13], 0);
                    state = 32;
                }
            break;
            case 32:
                i = getFrameIndex();
                if (i == computeBoundsCount() - 1)
                {

                    if(params[21] > 0)
                        GameScreen.releaseSound();
                    GameScreen.removeActor(this);
                    return;
                }
            break;
            case 64:
                // Arrival counts once the remaining vertical gap is no more than one step, and the
                // sprite then snaps exactly onto the target so the next comparison in state 2
                // holds.
                if (BaseCanvas.abs(posY - params[7]) <= BaseCanvas.abs(velocityY))
                {
                    this.posX = params[6];
                    posY = params[7];
                    state = 1;
                    return;
                }
                posX += velocityX;
                posY += velocityY;
            break;
            case 128:
                if (actionPressed)
                {
                    changeState(params[9], 0);
                    state = 2;
                }
            break;
            case 256:
                final int flipType = params[15];
                // Types 31 and 32 stay in place and swap to 30 and 29 when the action ends.
                if(flipType != 31 && flipType != 32)
                {
                    posX += velocityX;
                    posY -= velocityY;
                }

                if(actionPressed)
                {
                    if(flipType != 31 && flipType != 32)
                    {
                        flags |= 0x40000;
                        if(params[18] < 1)
                        {
                            changeState(params[13], 0);
                            state = 32;
                            params[18] = 0;
                            return;
                        }
                        else
                        {
                            if((player.posX < this.posX && dir != 0) || (player.posX > this.posX && dir == 0))
                            {
                                changeState(params[9], 0);
                                state = 2;
                            }
                            else
                                state = 1;
                            return;
                        }

                    }
                    else if(flipType == 31)
                        params[15] = 30;
                    else if(flipType == 32)
                        params[15] = 29;    

                    changeState(params[15], 6);
                }
           break;
            case 512:
                boolean collideDoor = false;
                // From frame 10 of animation params[24], the sprite is pushed 8 px per update away
                // from the player, and the screen shakes.
                if(animId == params[24] && getFrameIndex() >= 10)
                {
                    collideDoor = true;
                    if(posX > player.posX)
                        velocityX = 2048;
                    else
                        velocityX = -2048;
                    posX += velocityX;
                    GameScreen.startShake(3, 2, 5);
                }
                flags |= 0x40000;
                
                if(actionPressed)
                {
                    // With no counter left (params[18] < 1), or a door hit while params[21] <= 0,
                    // the sprite is collected and removed. Otherwise it returns to patrol.
                    if(params[21] <= 0 && collideDoor || params[18] < 1)
                    {
                        params[18] = 0;
                        GameScreen.itemCount++;
                        changeState(params[13], 0);
                        state = 32;
                        return;
                    }
                    else
                    {
                        state = 1;
                        return;
                    }
                }
           break;
            case 1024:
                state = 1;
                if(params[21] > 0)
                    GameScreen.playSound(0, 4, true);
           break;
            case 2048:
                if (actionPressed)
                    state = 1;
           break;
        } //end switch
    } //end method

    final void moveStep()
    {
        final int frameCount = BaseCanvas.frameTime;

        // params[3] collects elapsed frame time only for sprites with params[2] == 1. It drives
        // the grace period and lifetime below.
        if (params[2] == 1)
        	params[3] += frameCount;

        switch (state)
        {
        case 1:
        {
            changeState(params[0], 6);
            switch (params[0])
            {
                case 0:
                    params[1] = 4;
                    state = 2;
                break;
                case 2:
                case 5:
                case 12:
                case 16:
                    state = 8;
                break;
                case 3:
                    params[1] = 2;
                    state = 2;
                break;
                case 6:
                    params[1] = 16;
                    state = 2;
                break;
                case 8:
                    params[1] = 1;
                    state = 2;
                break;
                case 10:
                    params[1] = 8;
                    state = 2;
                break;
            }
        }
        break;
        case 2:
            computeBoundsFor(0);
            if (params[2] == 1)
            {
                posX += velocityX;
                posY += velocityY;
                velocityY += params[4];
                // Friction takes 1/16 of the horizontal speed each update, so 1600 becomes 1500.
                velocityX -= velocityX >> 4;

                tryPlaceAtFreeSpot();
                updateCellFlags();
                applyStanceBits();
                // The sprite cannot be picked up or expire until eight frame times have gathered.
                // It is removed once the total reaches player.params[22].
                if(params[3] < (frameCount * 8))
                    return;
                else if(params[3] >= player.params[22])
                {
                    GameScreen.removeActor(this);
                    return;
                }
            }

            if(params[1] == 1)
            {
                // Homing latches in params[6] once the player is within player.params[21] on both
                // axes, and stays on after the player leaves.
                if(BaseCanvas.abs(player.posX - posX) < player.params[21] && BaseCanvas.abs(player.posY - posY) < player.params[21])
                {
                    params[6] = 1;
                }
                if(params[6] == 1)
                {
                    int velX = BaseCanvas.abs(player.posX - posX) / 3;
                    int velY = BaseCanvas.abs(player.posY - posY) / 3;
                    
                    // The sprite normally closes a third of the gap per update. Within 10 px on
                    // either axis it jumps the whole gap.
                    if (BaseCanvas.abs(player.posX - posX) < 2560 || BaseCanvas.abs(player.posY - posY) < 2560)
                    {
                        velX = BaseCanvas.abs(player.posX - posX);
                        velY = BaseCanvas.abs(player.posY - posY);
                    }
                    if(player.posX < posX)
                       velX = -velX;
                    if(player.posY < posY)
                       velY = -velY;
                    posX += velX;
                    posY += velY;
                }
            }

                        
            if(sweepOverlap(player, this))
            {
                this.handleAction(player, 0);
            }
        break;
        //disappear after anim done
        case 4:
        {
            int i = getFrameIndex();
            if (i == computeBoundsCount() - 1)
            {
                GameScreen.removeActor(this);
            }
        }
        break;
        case 8:
            if (params[1] != 1)
            {
                // The sprite moves in screen space until the next step would reach above y 55,
                // then records the entry and is removed.
                if(screenY - velocityY < 55)
                {
                    GameScreen.recordEntry(params[0], 0x0bb8);
                    GameScreen.removeActor(this);
                    return;
                }
                screenX -= velocityX;
                screenY -= velocityY;
            }
        break;
        }//end switch
    }

    final void applyReward(){
        switch (params[1])
        {
            case 1:
            {
	            changeState(9, 0);
	            if(player.params[13] < 0)
	                player.params[13] = 0;
	            // 29999 and 29998 are pickups that add Car.spawnDelay and 5. Any other value adds
	            // 1. The counter is floored at 0 before adding and capped at 999.
	            if(targetIndex == 29999)
	                player.params[13] += Car.spawnDelay;
	            else if(targetIndex == 29998)
	                player.params[13] += 5;
	            else
	                player.params[13]++;
	            if(player.params[13] > 999)
	            	player.params[13] = 999;
	            player.params[15]++;
	            if(player.params[15] > 100)
                	player.params[15] = 100;
	            GameScreen.playSound(1, 1, false);
            }
            break;
            case 2:
            {
	            changeState(4, 0);
	            spawnEffect((short)5);
	            player.params[15] += 30;
	            if(player.params[15] > 100)
                	player.params[15] = 100;
            }
            break;
            case 4:
            {
	            changeState(1, 0);
	            spawnEffect((short)2);
	            if(player.params[13] < 0)
	                player.params[13] = 0;
	            player.params[13] +=  5;
	            if(player.params[13] > 999)
	            	player.params[13] = 999;
            	player.params[15] += 5;
	            if(player.params[15] > 100)
                	player.params[15] = 100;
            }
            break;
            case 8:
            {
	            changeState(11, 0);
	            spawnEffect((short)12);
	            player.params[25] = 200;
	            GameScreen.playSound(0, -1, false);
            }
            break;
            case 16:
            {
	            changeState(7, 0);
	            spawnEffect((short)16);
	            player.params[24] = 1;
                GameScreen.playSound(1, 19, false);
	 
            }
            break;
            case 32:
                GameScreen.playSound(0, -1, false);
                player.params[14]++;
                if(player.params[14] > 99)
                	player.params[14] = 99;
            break;
        }
        // Every reward ends in state 4, where moveStep removes the sprite after its last frame.
        state = 4;
    }

    // the effect starts at the player's screen position and travels toward (10, 55)
    static void spawnEffect(short type)
    {
        Sprite actor;
        final short []args = new short[3];
        args[0] = 0;
        args[1] = type;
        args[2] = 10;
        actor = Sprite.create(65543, 6, player.posX >> 8, player.posY >> 8, args);
        actor.screenX = player.screenX;
        actor.screenY = player.screenY - 35;
        // Each update covers a quarter of the gap, so screenX 90 gives velocityX 20.
        actor.velocityX = (actor.screenX - 10) >> 2;
        actor.velocityY = (actor.screenY - 55) >> 2;
        actor.params[5] = 1;
        actor.markMoving();
    }
    
    final void checkStart()
    {
        switch (state)
        {
        case 1:
            changeState(0, 0);
            computeBounds();
            player.computeBounds();
            // Overlap tests need both bounds, so nothing happens until both exist.
            if(bounds == null || player.bounds == null)
            	break;
            // A fast player hits the sprite instead of launching it.
            if(isPlayerFast())
            {
            	if (sweepOverlap(this, player))
                    this.handleAction(player, 0);
            	break;
            }
            if(overlapsRect(player, params))
            {
                velocityY = 6400;
                velocityX = 0;
                params[4] = 0;
                state = 2;
            }
        break;
        
        case 2:
            stepRamp();
        break;

        case 4:
            int i = getFrameIndex();
            if (i == computeBoundsCount() - 1)
            {
                GameScreen.removeActor(this);
            }
        break;
        }
    }

    /**
     * Positive velocityY moves up, since posY is reduced by it, and each update takes 512 off it
     * as gravity. From the 6400 launch in checkStart, velocityY reaches -6912 after 26 updates,
     * when the summed steps come to exactly zero, so the sprite lands back at its launch height.
     */
    final void stepRamp()
    {
        posY -= velocityY;
        posX += velocityX;
        velocityY -= 512;
        
        if (velocityY < 0 && params[4] == 1)
        {
            changeState(4, 0);
            state = 4;
            return;
        }
        else if (Math.abs(velocityY) == 6912 && params[4] == 0)
        {
        	changeState(0, 0);
            state = 1;
            return;
        }
        
        else if (params[4] == 1)
        {
            changeState(3, 6);
        }else if(velocityY > 0){
        	changeState(1, 4);
        }else if(velocityY < 0){
        	changeState(2, 4);
        }        	
    }

    final void updateSlots(boolean everySecond)
    {
    int matches, i, iterations;
    Sprite[] monitors = new Sprite[3];
    Sprite[] targets = new Sprite[3];

    	iterations = 3;
        
        for (i = 0; i < iterations; i++)
        {
            monitors[i] = GameScreen.findById(params[3 + i]);
        }
        
        for (i = 0; i < iterations; i++)
        {
            targets[i] = GameScreen.findById(params[6 + i]);
        }

        // every existing monitored sprite has to lie inside this sprite's bounds
        matches = 0;
        i = 0;
        while (i < iterations)
        {
            if (monitors[i] != null)
            {
                if (!isInRange(monitors[i].posX, monitors[i].posY, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]))
                {
                    matches = 0;
                    break;
                }
                matches = 1;                 
            }
            i++;
        }

        if (matches != 0)
        {
            switch (params[2])
            {
            case 0:
            case 1:
                for (i = 0; i < iterations; i++)
                {
                	if (everySecond)
					{
						// Only the first non-negative script id is run, because each branch breaks
						// out of the loop.
						if (params[6 + i] >= 0)
						{
							if (params[2] == 0)
							{
								GameScreen.startScript(params[6 + i]);
								break;
							}else if(params[2] == 1){
								GameScreen.stopScript();
								break;
							}else{
								break;
							}
						}
	
					} else {
						if (targets[i] != null)
						{
							if (params[2] == 0)
							{
								targets[i].markMoving();
							}else{
								targets[i].stopMoving();
							}
						}
					}
				}
			break;
			case 2:
                    GameScreen.removeActor(this);
                    GameScreen.saveCheckpoint(-1, -1);
                    return;
			case 3:
                    GameScreen.startPlay();
                break;
			}
	
			// Modes 0 and 1 persist across triggers and are removed only on the everySecond pass.
			// Other modes are removed on the first trigger.
			if (params[2] != 1 && params[2] != 0 || everySecond)
			{
				GameScreen.removeActor(this);
			}
		}
    }

    final void updateBranch()
    {
        int matches, i, iterations;
        Sprite[] monitors = new Sprite[3];
        Sprite[] targets = new Sprite[3];
        boolean fulfilled, isOn;

        	iterations = 3;
            
            for (i = 0; i < iterations; i++)
            {
                monitors[i] = GameScreen.findById(params[1 + i]);
            }
            matches = 0;
            // params[0] packs the rule. A value below 10 switches on, and the units digit picks
            // the test. For example, 13 means off with mode 3.
            isOn = params[0] < 10 ? true : false;
            boolean isAll = (params[0] % 10) <= 2 ? true : false;
            int mode = params[0] % 10;
            
            for (i = 0; i < iterations; i++)
            {
            	// Modes 0 and 3 need every listed monitor missing or depleted. Modes 1 and 4 need
            	// all of them present and moving. Modes 2 and 5 need all present and stopped. Ids
            	// below zero are skipped.
            	if ( mode != 0 && mode != 3){
            		if ( mode != 4 && mode != 1){
            			if ( mode == 5 || mode == 2){
			                if (params[1 + i] >= 0)
			                {
			                    if (monitors[i] == null || monitors[i].isMoving())
			                    {
			                            matches = 0;
			                            break;
			                    }
			                    matches = 1;
			                }
            			}		        		
	        		}else{
		                if (params[1 + i] >= 0)
		                {
		                    if (monitors[i] == null || !monitors[i].isMoving())
		                    {
		                            matches = 0;
		                            break;
		                    }
		                    matches = 1;
		                }
	        		}
            	}else {
	                if (params[1 + i] >= 0)
	                {
	                    fulfilled = (monitors[i] == null || monitors[i].isDepleted());
	                    matches = fulfilled ? 1 : 0;
	                    if ( !fulfilled)
	                    {
	                        matches = 0;
	                        break;                    	
	                    } 
	                }
                }
            }//end for check===========
            if ( matches != 0)
            {
                // Units 0 to 2 toggle the targets params[4..6]. Units 3 to 5 start or stop only
                // the first listed script.
                if (isAll)
                {
                    for (i = 0; i < iterations; i++)
                    {
                        targets[i] = GameScreen.findById(params[4 + i]);
                        if(targets[i] == null)
                        	continue;
                       if (isOn){
                    		targets[i].markMoving();
                       } else {
                    		targets[i].stopMoving();
                       }
                    }
                } else{
                    for (i = 0; i < iterations; i++)
                    {
                        if (params[4 + i] >= 0)
                        {
                           if (isOn){
                            			GameScreen.startScript(params[4 + i]);
                            			return;
                            	} else {
                            			GameScreen.stopScript();
                            			return;
                           }   
                        }
                    }
                }
            }
    } //end method
    
    boolean isDepleted()
    {
        if (this.scale <= 0)
        {
            return true;
        }
        return false;
    } //end method

    public final void shiftScroll()
    {
    int l;

    	l = params[2];
        // Bits of params[2]: 1 sets the left limit, 4 the right, 2 the top and 8 the bottom.
        // Positions drop their 8 fractional bits.
        if ((l & 1) != 0)
        {
        	GameScreen.lives = posX >> 8;
        }
        if ((l & 4) != 0)
        {
        	// The value is set so that the right edge of the view lands at x + params[0].
        	GameScreen.maxX = (posX >> 8) + params[0] - GameScreen.clipWidth;
        }
        if ((l & 2) != 0)
        {
        	GameScreen.maxY2 = posY >> 8;
        }
        
        if ((l & 8) != 0)
        {
        	GameScreen.maxY = (posY >> 8) + params[1] - GameScreen.clipHeight;
        }
    }

    public final void resetScrollLimits()
    {
    int l;

    	l = params[2];
        if ((l & 1) != 0)
        {
        	GameScreen.lives = 0;
        }
        if ((l & 4) != 0)
        {
        	// This restores the map-wide limit from mapWidth2 * 20.
        	GameScreen.maxX = GameScreen.mapWidth2 * 20 - GameScreen.clipWidth;
        }
        if ((l & 2) != 0)
        {
        	GameScreen.maxY2 = 0;
        }
        if ((l & 8) != 0)
        {
        	GameScreen.maxY = GameScreen.mapHeight * 20 - GameScreen.clipHeight;
        }
    }

    public final void clampToScroll(Sprite target)
    {
    int l;

    	l = params[2];
        if ((l & 1) != 0)
        {
            // Positions carry 8 fractional bits, so 7680 keeps the target 30 px inside the left
            // limit. The velocity is zeroed so the target does not push on into the wall next
            // update.
            if (target.posX < (GameScreen.lives << 8) + 7680)
            {
            	target.posX = (GameScreen.lives << 8) + 7680;
            	target.velocityX = 0;
            }
        }
        if ((l & 4) != 0)
        {
            // Since + binds tighter than <<, this is (maxX + clipWidth) << 8 minus a 30 px margin.
            // For example, maxX 200 and clipWidth 240 give 112640 - 7680 = 104960, which is 410
            // px.
            if (target.posX > (GameScreen.maxX + GameScreen.clipWidth << 8) - 7680)
            {
            	target.posX = (GameScreen.maxX + GameScreen.clipWidth << 8) - 7680;
            	target.velocityX = 0;
            }
        }
    }

    public final void updateActive()
    {
    	if (state == 0)
        {
            if (overlapsPlayer())
            {
            	state = 1;
            	GameScreen.player = this;
            	shiftScroll();
            }
        }else {
        	if( state == 1 && !overlapsPlayer()){
				// The player is released only if this sprite still holds it, so another sprite's
				// claim is left alone.
				if(GameScreen.player == this)
				{
					GameScreen.releasePlayer();
				}
				resetScrollLimits();
				state = 0;
			}
        }
    }

    public final void playDefault()
    {
        changeState(params[1], 0);
    }



    public final void placeAtStart()
    {
    int loadedPosX, loadedPosY;

        playDefault();

        // The layer scrolls at cameraX * loadedCount / mapWidth2, and the offset is capped at
        // loadedCount * 20 - clipWidth. The product is taken before dividing so small ratios are
        // not truncated to zero.
        if (GameScreen.cameraX * GameScreen.loadedCount / GameScreen.mapWidth2 > GameScreen.loadedCount * 20 - GameScreen.clipWidth)
        {
            loadedPosX = (params[2] - (GameScreen.loadedCount * 20 - GameScreen.clipWidth)) + GameScreen.cameraX;
            loadedPosY = (params[3] - ((GameScreen.cameraY * GameScreen.selectedOption) / GameScreen.mapHeight)) + GameScreen.cameraY;
            posX = loadedPosX << 8;
            posY = loadedPosY << 8;
        }
        else
        {
            loadedPosX = (params[2] - ((GameScreen.cameraX * GameScreen.loadedCount) / GameScreen.mapWidth2)) + GameScreen.cameraX;
            loadedPosY = (params[3] - ((GameScreen.cameraY * GameScreen.selectedOption) / GameScreen.mapHeight)) + GameScreen.cameraY;
            
            posX = loadedPosX << 8;
            posY = loadedPosY << 8;
        }
    }
    
    public static Sprite createVehicle(int mob, int aid, int initialState, int x, int y, int direction, int flags)
    {
        Sprite sprite = Sprite.create(mob, aid, x, y, (short [])null);
        sprite.animFrame = (byte)direction;
        // The two top bits of DT are always set, together with the caller's flags.
        sprite.DT |= 0xc0000000 | flags;
        sprite.changeState(initialState, 128);
        return sprite;
    }

    public final void notifyArrival()
    {
	        if (actionPressed)
	            GameScreen.removeActor(this);
    }

    public final void shift()
    {
	        if (params != null)
	        {
	            // A zero offset returns early and skips recomputing bounds.
	            if (params[0] == 0 && params[1] == 0)
	                return;
	            posX += params[0];
	            posY += params[1];
	            computeBounds();
	        }
    }
    
    final void updateFollow(){
    	switch(state){
    	
	    	// This cycles through animations params[1], +1 and +2. It resets once the sprite
	    	// leaves GameScreen.bounds.
	    	case 0:
	    		changeState(params[1], 0);
	    		if(sweepOverlap(this, player)){
	    			changeState(params[1]+1, 128);
	    			state = 1;
	    			return;
	    		}
	    	break;
	    	
	    	case 1:
	    		if(actionPressed){
        			changeState(params[1] + 2, 128);
        			state = 2;
        			return;
				}
	    	break;
	    	
	    	case 2:
	    		if(!sweepOverlap(this, GameScreen.bounds)){
	    			changeState(params[1], 128);
        			state = 0;
        		}
	    	break;
    	}
    	
    	
    }
    
    final void updateSway()
    {
        final int maxx = ((Sprite2)(player)).animSet.getFrameCount(81);

        if(params[9] == 0)
        {
            params[8] = 2275;
        }
        else
        {
            params[8] = -2275;
        }
        
        params[6] += params[8];
        
        // The swing is bounded to ±2275 * (maxx / 2). For example, 9 frames give ±9100, which is
        // four steps each side, and the direction reverses at each end.
        if(params[6] < (-2275 * (maxx / 2)))
        {
            params[9] = 0;
            params[6] = -2275 * (maxx / 2);
        }
        else if(params[6] > (2275 * (maxx / 2)))
        {
            params[9] = 1;
            params[6] = 2275 * (maxx / 2);
        }
       
        // params[7] defaults to the last segment, params[3] - 1, but the grab happens only when
        // segmentIndexFor finds a slot (>= 0).
        if(state == 0 && player.linked != this && player.state != 7 && Car.hasPowerUp(2) && player.state != 20)
        {
        params[7] = params[3] - 1;
        int freeSlot = segmentIndexFor(player);
        if(freeSlot >= 0)
        {
            params[7] = freeSlot;
            
            player.linked = this;
            this.state = 1;
            
            placeAhead(player);
            
            player.state = 7;
            player.changeState(81, 0);
            
            applySway();
        }        
        
        }
        else if(state == 1)
        {
            // While attached, the slot advances one per update up to params[3] - 1.
            if(params[7] < params[3] - 1)
            {
                params[7]++;
            }
            
            placeAhead(player);
            applySway();
        }
        else if(state == 2)
        {
            params[10]++;
            // State 2 is a six-update cooldown before the sprite can be grabbed again.
            if(params[10] > 5)
            {
                params[10] = 0;            
                state = 0;
            } 
        }
    }
    
    // maps the sway offset onto a frame of the player's animation 81
    final void applySway()
    {
        final int maxx = ((Sprite2)(player)).animSet.getFrameCount(81);
        
        // Division truncates toward zero, so -3000 gives -1.
        final int i = params[6] / 2275;
        int j = i + maxx / 2;
        if(params[9] == 0)
        {
            player.setFlipX(false);
        }
        else
        {
            player.setFlipX(true);
            // Mirroring can yield maxx, for example when j is 0, hence the clamp below. With maxx
            // 9 and params[6] 4550, j is 6, or 3 when flipped.
            j = (maxx) - j;
        }
        
        if (j < 0)
        {
            j = 0;
        } else
        if (j >= maxx)
        {
            j = maxx - 1;
        }
        player.changeState(81, 0);
        
        player.setFrame(j);
    }
}

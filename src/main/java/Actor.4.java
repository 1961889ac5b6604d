/*
 * Draws an actor and steps its animation, on top of the sprite-sequence playback it inherits from
 * SoundManager. Positions and speeds are fixed-point with 8 fractional bits, so posX >> 8 gives
 * pixels before the camera offset is subtracted. render2 draws the actor's sprite plus many
 * overlays chosen by type and state, reading the shared static actors (player, localActor,
 * bossSprite) and the static cacheNx/activeSlots arrays. releasePlayer adds elapsed ticks and
 * moves through frames, setting active when a sequence ends, and setSound switches sequences and
 * resets motion state. Bits in super.width act as playback and visibility flags for all three
 * methods.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends SoundManager
{

   /**
    * Fixed point with 8 fractional bits, e.g. posX 2560 is pixel 10 before the camera is
    * subtracted.
    */
   int posX, posY;
   int animX, animY;
   int type;
   int collisionFlags;
   int state;
   /**
    * Refilled by computeBounds; setSound uses bounds[3] to keep the bottom edge in place, and
    * bounds[1] places a riding player.
    */
   int bounds[];
   /**
    * Per-type scratch slots; the same index means different things for different types.
    */
   int params[];
   private boolean active2;
   int speedX, speedY;
   int flags2;
   boolean active;
   static PlayerVehicle player;
   static Actor localActor;
   static Actor bossSprite;
   static Actor pending;
   /**
    * For type 0x10003, entries 0..6 are x positions and entry 7 is their shared y. For type
    * 0x30000 it is read as five (x, y, countdown) triples. All coordinates are 8-bit fixed point.
    */
   private static int cacheNx[];
   /**
    * Parallel to cacheNx[0..6]: true selects the beam drawing for that column.
    */
   private static boolean activeSlots[];
   public static Actor activeSprite;
   Actor owner;
   static int defaultFlags[];
   public int phase;
   /**
    * Indexed by direction 0..7; edgeTable and cornerTable hold two rows per direction, at
    * direction << 1 and (direction << 1) + 1.
    */
   private static byte armOffsets[][];
   private static byte edgeTable[][];
   private static byte cornerTable[][];

   void render2()
   {
      // Types 43, 47 and 57 carry on even without soundData; width bits 0x800000 and 0x40000 hide
      // any actor.
      if (soundData == null && type != 43 && type != 47 && type != 57)
         return;
      if ((super.width & 0x800000) != 0)
         return;
      if ((super.width & 0x40000) != 0)
         return;
      if (type == 0x37 && Game.paused)
         return;
      // blinks: skipped on odd frames in these states
      if (type == 0x10007 && params[2] == 1 && (Game.frame & 1) == 1 && params[3] >= (player.params[22] * 3) / 5)
         return;
      // Flickers on odd frames while sequence 0x1e or 29 plays.
      if (type == 0x10006 && (super.soundId == 0x1e || super.soundId == 29) && (Game.frame & 1) == 1)
         return;
      // Type 42 draws a head frame, then params[3] - 1 links laid out from x1 and y1, which carry
      // 8 fractional bits. Each step adds the sin/cos components of a 9-pixel vector rotated by
      // params[6] >> 8.
      if (type == 42)
      {
         Graphics gg = TrigTable.graphics;
         int x = (posX >> 8) - Game.cameraX;
         int y = (posY >> 8) - (Game.cameraY - Game.cameraOffset);
         int angle = params[6];
         int viewX = 9 << 8;
         int viewY = (viewX * TrigTable.sin(angle >> 8)) >> 8;
         int viewZ = (viewX * TrigTable.cos(angle >> 8)) >> 8;
         int end = params[3] - 1;
         int x1 = x << 8;
         int y1 = y << 8;
         soundData.setFrame(params[4]);
         // In Game.state 13 the head frame cycles with Game.frame; otherwise it stays at frame 1
         // modulo the count.
         soundData.drawFrame(gg, params[0], ((Game.state == 13 ? Game.frame : 1)) % soundData.getFrameCount(params[0]), x, y, super.width, 0, 0);
         // The first link starts 9 pixels below the head.
         y1 += 9 << 8;
         for (int i = 1; i <= end; i++)
         {
            soundData.drawFrame(gg, 1, 0, x1 >> 8, y1 >> 8, 0, 0, 0);
            x1 += viewY;
            y1 += viewZ;
            // (i - 1) << 7 / end spreads the links over 0..128 of the cosine argument, e.g. end 4
            // gives 0, 32, 64, 96. The >> 10 term bends the chain by up to a quarter step.
            x1 -= (viewY * TrigTable.cos(((i - 1) << 7) / end)) >> 10;
            y1 += (viewZ * TrigTable.cos(((i - 1) << 7) / end)) >> 10;
         }
         return;
      }
      int screenX = (posX >> 8) - SoundManager.getSpriteX(1);
      int screenY = (posY >> 8) - (SoundManager.getSpriteY(1) - Game.cameraOffset);
      // Type 0x10007 with params[5] == 1 keeps its earlier screen position.
      if ((type != 0x10007) || params[5] != 1)
         setPosition(screenX, screenY);
      if (type == 48 && params[11] == 1)
      {
         // params[10] delays the slide for 31 frames. After that, params[8] and params[9] move 8
         // and 6 pixels per frame until clamped at 190 and 35.
         if (params[10] <= 30)
            params[10]++;
         else
         {
            params[8] += 8;
            params[9] -= 6;
            if (params[8] >= 190)
               params[8] = 190;
            if (params[9] <= 35)
               params[9] = 35;
         }
         if (soundData != null)
            soundData.drawFrame(TrigTable.graphics, 2, 0, params[8], params[9], 0, 0, 0);
         // params[7] drawn as two digits, ones to the right (+9) and tens to the left (-9); 47
         // uses frames 19 and 16.
         int h1 = params[7] % 10;
         int h2 = params[7] / 10;
         if (Game.sprites[22] != null)
         {
            Game.sprites[22].drawFrame(TrigTable.graphics, 12 + h1, 0, params[8] + 9, params[9] + 13, 0, 0, 0);
            Game.sprites[22].drawFrame(TrigTable.graphics, 12 + h2, 0, params[8] - 9, params[9] + 13, 0, 0, 0);
         }
         // params[15] enables a falling piece. params[13] grows by 2 up to 120, and only at 120 is
         // it drawn a quarter of the way from params[12] toward player.drawX. That offset is never
         // stored back.
         if (params[15] == 1)
         {
            params[13] += 2;
            if (params[13] >= 120)
               params[13] = 120;
            // params[14] cycles 0..5, so the head frame is 1 for half of each cycle (counts 3..5).
            int head = 0;
            if (params[14] > 2)
               head = 1;
            int violentOffset = 0;
            if (params[13] >= 120)
               violentOffset = (player.drawX - params[12]) >> 2;
            soundData.drawFrame(TrigTable.graphics, 3, head, params[12] + violentOffset, params[13], 0, 0, 0);
            params[14]++;
            if (params[14] >= 6)
               params[14] = 0;
         }
      }
      // The overlay above still draws in states 0 and 3; only the body is skipped.
      if (type == 48 && (state == 0 || state == 3))
         return;
      // Links player and localActor with two filled triangles. The distance picks a direction
      // capped at 6, and sign mirrors the offsets to whichever side localActor lies on.
      if (type == 0x30000 && localActor != null && localActor.state != 0)
      {
         screenX = (localActor.posX >> 8) - SoundManager.getSpriteX(1);
         screenY = (localActor.posY >> 8) - (SoundManager.getSpriteY(1) - Game.cameraOffset);
         localActor.setPosition(screenX, screenY);
         int distance = TrigTable.approxDistance(Math.abs(player.posX - localActor.posX), Math.abs(localActor.posY - player.posY));
         int direction = toDirection(distance);
         if (direction > 6)
            direction = 6;
         int sign = ((player.posX < localActor.posX) ? 1 : -1);
         if (localActor.soundId == 10)
         {
            // Sequence 10 forces table row 7 and takes the side from bit 0 of the player's width
            // flags.
            direction = 7;
            sign = ((player.width & 1) == 0) ? 1 : -1;
         }
         TrigTable.graphics.setColor(0x189CEF);
         TrigTable.drawTriangle(player.drawX + sign * armOffsets[direction][0], player.drawY + armOffsets[direction][1], localActor.drawX + sign * edgeTable[direction << 1][0], localActor.drawY + edgeTable[direction << 1][1], localActor.drawX + sign * edgeTable[(direction << 1) + 1][0], localActor.drawY + edgeTable[(direction << 1) + 1][1]);
         TrigTable.graphics.setColor(0x808080);
         TrigTable.drawTriangle(player.drawX + sign * armOffsets[direction][0], player.drawY + armOffsets[direction][1], localActor.drawX + sign * cornerTable[direction << 1][0], localActor.drawY + cornerTable[direction << 1][1], localActor.drawX + sign * cornerTable[(direction << 1) + 1][0], localActor.drawY + cornerTable[(direction << 1) + 1][1]);
      }
      // Extra frame at fixed y 175 while the boss is in any listed state, with x taken from
      // bossSprite.params[21].
      if (type == 0x3d && (bossSprite.state == 23 || bossSprite.state == 24 || bossSprite.state == 25 || bossSprite.state == 26 || bossSprite.state == 14 || bossSprite.state == 15 || bossSprite.state == 16 || bossSprite.state == 29 || bossSprite.state == 30 || bossSprite.state == 31))
         Game.sprites[30].drawFrame(TrigTable.graphics, 34, 0, (bossSprite.params[21] >> 8) - Game.cameraX + 63, 175, 0, 0, 0);
      drawSprite();
      if (type == 45 && state == 4)
      {
         // E.g. params[0] 10 and params[3] 4 give (10 - 2 + 1) / 3 = 3.
         int chip = (params[0] - (params[3] >> 1) + 1) / 3;
         Game.fonts[0].drawString(TrigTable.graphics, "" + chip, drawX - 5, drawY - 45, 0);
      }
      else if (type == 0x10006 && (state == 0x100 || state == 0x200) && params[18] >= 1)
         Game.fonts[0].drawString(TrigTable.graphics, "" + params[18], drawX - 5, drawY + (bounds[1] >> 8) - 20, 0);
      else if (type == 0x10003 && state == 4)
      {
         // params[5] and params[6] are a fixed-point origin, params[16] and params[17] a pixel
         // target, and -1 means no line. Each line is drawn twice, one pixel apart, for double
         // width.
         if (params[16] != -1)
         {
            TrigTable.graphics.setColor(0xff0000);
            TrigTable.drawLine((params[5] >> 8) - Game.cameraX, (params[6] >> 8) - Game.cameraY, params[16] - Game.cameraX, params[17] - Game.cameraY);
            TrigTable.drawLine((params[5] >> 8) - Game.cameraX + 1, (params[6] >> 8) - Game.cameraY, params[16] - Game.cameraX + 1, params[17] - Game.cameraY);
         }
         // params[25] chooses marker frame 28 (0) or 27 (1); a second target in params[18] and
         // params[19] is drawn only when it is 1.
         if (params[25] == 0)
            Game.sprites[14].drawFrame(TrigTable.graphics, 28, Game.frame % 3, params[16] - Game.cameraX, params[17] - Game.cameraY, 0, 0, 0);
         else
         {
            if (params[25] == 1)
               Game.sprites[14].drawFrame(TrigTable.graphics, 27, Game.frame % 3, params[16] - Game.cameraX, params[17] - Game.cameraY, 0, 0, 0);
         }
         if (params[25] == 1 && params[18] != -1)
         {
            TrigTable.graphics.setColor(0xff0000);
            TrigTable.drawLine((params[5] >> 8) - Game.cameraX, (params[6] >> 8) - Game.cameraY, params[18] - Game.cameraX, params[19] - Game.cameraY);
            TrigTable.drawLine((params[5] >> 8) - Game.cameraX + 1, (params[6] >> 8) - Game.cameraY, params[18] - Game.cameraX + 1, params[19] - Game.cameraY);
            Game.sprites[14].drawFrame(TrigTable.graphics, 27, Game.frame % 3, params[18] - Game.cameraX, params[19] - Game.cameraY, 0, 0, 0);
         }
      }
      else if (type == 0x10003 && state == 16 && player.posY <= 222 << 8)
      {
         if (params[12] >= 0)
         {
            // The horizontal position is 10 when posX is negative, otherwise 230.
            int y = (posX < 0) ? 10 : 230;
            Game.sprites[22].drawFrame(TrigTable.graphics, 35, params[12], y, 140, 0, 0, 0);
         }
      }
      else if (type == 0x10003 && (state == 7 || state == 8 || state == 9 || state == 11 || state == 10 || state == 6))
      {
         if (state == 9)
            Game.sprites[22].drawFrame(TrigTable.graphics, 32, params[11] & 0x3, drawX, drawY - 20, 0, 0, 0);
         // params[11] advances once per drawn frame and drives the 18-frame cycle; states other
         // than 6 draw at fixed y 60.
         Game.sprites[14].drawFrame(TrigTable.graphics, 15, params[11] % 18, drawX, state == 6 ? drawY : 60, 0, 0, 0);
         params[11]++;
      }
      if (type == 0x10003 && (state == 36 || state == 38))
      {
         // Seven markers at cacheNx[0..6], all at the y held in cacheNx[7].
         for (int i = 0; i < 7; i++)
            Game.sprites[14].drawFrame(TrigTable.graphics, 16, Game.frame % 3, (cacheNx[i] >> 8) - Game.cameraX, (cacheNx[7] >> 8) - Game.cameraY, 0, 0, 0);
      }
      if (type == 0x10003 && (state == 37 || (state == 38 && player.params[17] == 50)))
      {
         TrigTable.graphics.setColor(0xff0000);
         // Rendering also writes this countdown into player.params[20].
         player.params[20] = 20000 - TrigTable.elapsed;
         for (int i = 0; i < 7; i++)
         {
            if (activeSlots[i])
            {
               // Outer columns 0 and 6 always show a beam. Inner ones show it only when params[11]
               // % 38 falls outside 0..18, e.g. 25 draws a beam and 10 does not.
               if (i == 0 || i == 6 || params[11] % 38 < 0 || params[11] % 38 > 18)
               {
                  // The beam runs down from cacheNx[7] to 222 pixels below Game.target's
                  // bounds[1].
                  TrigTable.drawLine((cacheNx[i] >> 8) - Game.cameraX, (cacheNx[7] >> 8) - Game.cameraY, (cacheNx[i] >> 8) - Game.cameraX, (Game.target.bounds[1] >> 8) + 222 - Game.cameraY);
                  TrigTable.drawLine((cacheNx[i] >> 8) - Game.cameraX + 1, (cacheNx[7] >> 8) - Game.cameraY, (cacheNx[i] >> 8) - Game.cameraX + 1, (Game.target.bounds[1] >> 8) + 222 - Game.cameraY);
                  Game.sprites[14].drawFrame(TrigTable.graphics, 30, 0, (cacheNx[i] >> 8) - Game.cameraX, (cacheNx[7] >> 8) - Game.cameraY, 0, 0, 0);
                  Game.sprites[14].drawFrame(TrigTable.graphics, 27, Game.frame % 3, (cacheNx[i] >> 8) - Game.cameraX, (Game.target.bounds[1] >> 8) + 222 - Game.cameraY, 0, 0, 0);
               }
               else
                  Game.sprites[14].drawFrame(TrigTable.graphics, 30, Game.frame % 3, (cacheNx[i] >> 8) - Game.cameraX, (cacheNx[7] >> 8) - Game.cameraY, 0, 0, 0);
            }
            else
               Game.sprites[14].drawFrame(TrigTable.graphics, 16, Game.frame % 3, (cacheNx[i] >> 8) - Game.cameraX, (cacheNx[7] >> 8) - Game.cameraY, 0, 0, 0);
         }
      }
      if (type == 0x10003 && state == 39)
      {
         // State 39 blinks the markers on odd frames.
         for (int i = 0; i < 7; i++)
            if ((Game.frame & 0x1) != 0)
               Game.sprites[14].drawFrame(TrigTable.graphics, 16, 0, (cacheNx[i] >> 8) - Game.cameraX, (cacheNx[7] >> 8) - Game.cameraY, 0, 0, 0);
      }
      if (type == 0x30000 && bossSprite != null && bossSprite.state == 17)
         Game.sprites[35].drawFrame(TrigTable.graphics, 0, bossSprite.params[15] % 5, bossSprite.params[16] - Game.cameraX, bossSprite.params[17] - Game.cameraY, 0, 0, 0);
      if (type == 0x37 && state == 21)
         Game.sprites[30].drawFrame(TrigTable.graphics, 27, 0, params[7] - Game.cameraX, params[8], 0, 0, 0);
      if (type == 0x37 && state == 22)
         Game.sprites[30].drawFrame(TrigTable.graphics, 0x9, 0, params[7] - Game.cameraX, params[8], params[25] == 0 ? 0 : 1, 0, 0);
      // A zero x marks an empty slot. A third value of 0 or more gives the frame and counts down
      // by one per draw; once it goes negative, frame 2 stays. The camera is shifted left 8 so the
      // subtraction stays in fixed point.
      if (type == 0x30000 && Game.hasFlag(Game.level) && (bossSprite.state == 17 || bossSprite.state == 4))
      {
         for (int i = 0; i < 5; i++)
         {
            if (cacheNx[i * 3] == 0)
               continue;
            if (cacheNx[i * 3 + 2] >= 0)
            {
               Game.sprites[35].drawFrame(TrigTable.graphics, 1, cacheNx[i * 3 + 2], (cacheNx[i * 3] - (Game.cameraX << 8)) >> 8, (cacheNx[i * 3 + 1] - (Game.cameraY << 8)) >> 8, 0, 0, 0);
               cacheNx[i * 3 + 2]--;
            }
            else
               Game.sprites[35].drawFrame(TrigTable.graphics, 2, 0, (cacheNx[i * 3] - (Game.cameraX << 8)) >> 8, (cacheNx[i * 3 + 1] - (Game.cameraY << 8)) >> 8, 0, 0, 0);
         }
      }
   }

   /**
    * Clears active and adds ticks to frameTick. Stops early with no sprite data, a negative
    * frameTick or soundId, or width bit 0x20000000.
    */
   final void releasePlayer(int ticks)
   {
      active = false;
      if (soundData == null)
         return;
      if (frameTick < 0)
         return;
      if ((super.width & 0x20000000) != 0)
         return;
      if (super.soundId < 0)
         return;
      frameTick += ticks;
      // Frame length is the duration byte for the current frame times maxSoundChannels. E.g. byte
      // 3 with 2 channels is 6 ticks, so frameTick 4 plus 5 ticks steps one frame and leaves 3.
      int frameDuration = (super.soundId >= 0) ? (0xff & soundData.spriteSizes[soundData.frameIndex[super.soundId] + super.position]) * SoundManager.maxSoundChannels : 0;
      // With width bit 0x2000000, advance also runs while still inside the current frame.
      if (frameDuration > frameTick && (super.width & 0x2000000) != 0)
         advance();
      while (frameTick >= frameDuration)
      {
         frameTick -= frameDuration;
         int nextPos = super.position;
         // Width bit 0x2000 plays the sequence backwards.
         if ((super.width & 0x2000) == 0)
            nextPos++;
         else
            nextPos--;
         if (nextPos < getLength() && nextPos >= 0)
         {
            wrapPosition(nextPos);
            computeBounds();
            if ((super.width & 0x2000000) != 0)
               advance();
            continue;
         }
         // active is set only when this call ran off an end of the sequence.
         active = true;
         // Width bit 0x1000 holds at the end: forward play stops on the last frame (nextPos - 1)
         // and reverse play on frame 0. Otherwise it loops and clears animX and animY.
         if ((super.width & 0x1000) != 0)
         {
            if ((super.width & 0x2000) == 0)
               wrapPosition(nextPos - 1);
            else
               wrapPosition(0);
         }
         else
         {
            if ((super.width & 0x2000) == 0)
               wrapPosition(0);
            else
               wrapPosition(getLength() - 1);
            animX = 0;
            animY = 0;
            computeBounds();
         }
         if ((super.width & 0x2000000) != 0)
            advance();
      }

      // With flags2 bit 0x4000, a player in state 3 owned by this actor is moved to posY +
      // bounds[1], less one pixel.
      if ((flags2 & 0x4000) != 0 && player.owner == this && player.state == 3)
         player.posY = posY + bounds[1] - (1 << 8);
   }

   /**
    * Switches to sequence id, with flag bits that say what survives the switch.
    */
   final void setSound(int id, int flags)
   {
      switch (type)
      {
         case 0x30000:
            // Type 0x30000 in view, without flag 0x100: ids 0, 10 and 11 are ignored unless
            // computeBoundsScaled leaves soundId unchanged. The id is then remapped by
            // setTrialRect and the width flags reset to defaultFlags[0].
            if ((flags & 0x100) == 0 && player.inView())
            {
               if (id == 0 || id == 10 || id == 11)
               {
                  int t = PlayerVehicle.computeBoundsScaled(super.soundId);
                  if (t != super.soundId)
                     return;
               }

               id = player.setTrialRect(id);
               super.width = defaultFlags[0];
            }
            break;
      }
      // Restarts only when the id changes or flag 0x1 forces it.
      if (id != super.soundId || (flags & 0x1) != 0)
      {
         active = false;
         // With flag 0x20, posY gains the old bounds[3] here and loses the new bounds[3] after
         // computeBounds, so the bottom edge stays put.
         if ((flags & 0x20) != 0)
            posY += bounds[3];
         super.setSound(id, -1);
         wrapPosition(0);
         frameTick = 0;
         animX = 0;
         animY = 0;
         // Flags 0x2, 0x4 and 0x8 keep speedX, speedY and phase.
         if ((flags & 0x2) == 0)
            speedX = 0;
         if ((flags & 0x4) == 0)
            speedY = 0;
         if ((flags & 0x8) == 0)
            phase = 0;
         // -4097 is ~0x1000 and -8193 is ~0x2000. Flag 0x80 sets hold-at-end, and flag 0x40 sets
         // reverse play and starts on the last frame.
         super.width &= -4097;
         if ((flags & 0x80) != 0)
            super.width |= 0x1000;
         super.width &= -8193;
         if ((flags & 0x40) != 0)
         {
            super.width |= 0x2000;
            wrapPosition(soundData.getFrameCount(super.soundId) - 1);
         }
      }
      // Bounds are recomputed even when the sequence does not change.
      computeBounds();
      if ((flags & 0x20) != 0)
         posY -= bounds[3];
      if ((flags2 & 0x4000) != 0 && player.owner == this && player.state == 3)
         player.posY = posY + bounds[1] - (1 << 8);
   }
}

/**
 * Resolves what happens when a game object is touched by another object, switching on the object's
 * numeric type. Each type changes its own state, speed and counters, adjusts the shared player's
 * speed and stats, plays sounds and can queue a display effect. Positions and speeds are
 * fixed-point with eight fractional bits, so queueDisplay shifts them right by 8 before passing
 * coordinates on. The static player, current and localActor fields are read without null checks,
 * so they must be set before processActor runs. Types 47 and 65539 leave the switch by break and
 * reach the shared queueDisplay call at the end; every other type returns inside its case.
 */
public class Actor extends SoundManager
{

	/*
		Actor.java
        This class implements game objects.
    */

	public int classId;
	
	public static int counter;
	public static int counterAlt;
	public static PlayerVehicle player;
	public static Actor localActor;
	static Actor current;
	static Actor pending;
	
	/**
	 * Read as a rectangle whose entries 0 and 2 limit how far a type 65542 object may slide
	 * horizontally.
	 */
	static int[] defaultFlags;

	/**
	 * Fixed-point coordinate with eight fractional bits: 256 is one unit and 5120 is one map tile
	 * of 20 units.
	 */
	int posX;
	int posY;
	byte commandParam;
	int type;
	int targetId = -1;
	int state;
	int flags;
	/**
	 * Extents relative to the position: index 0 is the left edge and 2 the right edge in the
	 * overlap and tile tests, and index 1 is a vertical offset.
	 */
	int[] bounds;
	/**
	 * Meaning of each slot depends on type, for example slot 12 as a counter for type 47, slot 18
	 * as a hit count for type 65542 and slot 1 as the pickup kind for type 65543.
	 */
	int[] params;
	int speedX;
	int speedY;
	int flags2;
	boolean active;

	void processActor(final Actor other, final int arg)
	{
		switch (type)
		{
			case 47:
				// Counts down: 2 becomes 1 and keeps state 16, while 1 becomes 0 and gives state
				// 2, with any value below zero clamped back to 0.
				--params[12];
				
				if (params[12] >= 1)
				{
					state = 16;
				}
				else
				{
					state = 2;
					params[12] = 0;
				}
				
				break;
				
			case 55:
			
				// A player in action 6 is bounced. In state 30 only a downward speed is flipped;
				// otherwise a player reaching past current's horizontal extent is reversed in X,
				// and one within it is reversed in Y.
				if (player.action == 6)
				{
					if (state == 30)
					{
						if (player.speedY > 0)
						{
							player.speedY = -player.speedY;
						}
					}
					else if (player.posX + player.bounds[0] < current.posX + current.bounds[0] || player.posX + player.bounds[2] > current.posX + current.bounds[2])
					{
						player.speedX = -player.speedX;
					}
					else
					{
						player.speedY = -player.speedY;
					}
					
					--params[1];
				}
				
				int spSound = 0;
				// More than 3 left in params[1] picks sound 19, otherwise 39; state 30 plays sound
				// 32 on this object instead.
				if (params[1] > 3)
					spSound = 19;
				else
					spSound = 39;

				if (state == 30)
				{
					setSound(32, 128);
				}
				else
				{
					current.setSound(spSound, 128);
				}
				
				return;
				
			case 56:
				return;
				
			case 65538:

				// Only args 0 and 1 play the sound and clear bit 0x40000 of flags2; the event
				// fires for every arg.
				if (arg == 1 || arg == 0)
				{
					setSound(1 + params[1], 128);
					
					Game.triggerEvent(3, 3, 7);
					flags2 &= ~0x40000;
				}
				else
				{
					Game.triggerEvent(3, 3, 7);
				}

				queueDisplay(arg);
				
				return;
				
			case 65539:

				if (player.action == 6)
				{
					if (player.speedY > 0)
					{
						player.speedY = -player.speedY;
					}
				}
				
				--params[1];
				
				setSound(12, 128);
				
				break;
				
			case 65542:

				// Objects already in state 16, 32 or 256, or in action 72, ignore the contact.
				if (state != 16 && state != 32 && state != 256 && action != 72)
				{
					// A plain contact (arg 0, player not in a listed action, params[21] not
					// positive) or arg 4 resets the hit count params[18].
					if ((arg == 0 && !isAnimating() && params[21] <= 0) || arg == 4)
					{
						params[18] = 0;

						if ((other.type == 196608) && (other.action == 6))
						{
							speedX = speedY = 0;
							setSound(params[12], 134);
						}
						else if (arg != 4)
						{
							// Carries over 0.96 of the other object's speed: 1000 gives 1200,
							// shifted to 9600, divided to 960; speedY 1280 is five units.
							speedX = ((other.speedX * 6 / 5) << 3) / 10;
							
							speedY = 5 << 8;

							setSound(params[14], 6);
						}
						else
						{
							speedX = speedY = 0;

							setSound(params[12], 134);
						}
					}
					else if (arg != 1 && !isAnimating() && params[8] != 33)
					{
						if (arg == 2)
						{
							setDirection(((player.facing & 1) == 0) ? true : false);

							// With classId bit 0x80 the sound ids come from params[22] to [24] and
							// [15], otherwise fixed ids 49 to 52 are used; each switch to a new
							// sound spends one hit from params[18].
							if (((classId & 0x80) != 0) && (params[18] >= 1))
							{
								if (player.action == 230 && action != params[22])
								{
									setSound(params[22], 130);
									--params[18];
								}
								else if (player.action == 231 && action != params[23])
								{
									setSound(params[23], 130);
									--params[18];
								}
								else if (player.action == 232 && action != params[24])
								{
									setSound(params[24], 130);
									--params[18];
								}
								else if (action != params[15] && (player.action == 226 || player.action == 227 || player.action == 228 || player.action == 229))
								{
									setSound(params[15], 130);
									--params[18];
								}
							}
							else if (params[18] >= 1)
							{
								if (player.action == 226 && action != 49)
								{
									setSound(49, 130);
									--params[18];
								}
								else if (player.action == 227 && action != 50)
								{
									setSound(50, 130);
									--params[18];
								}
								else if (player.action == 228 && action != 51)
								{
									setSound(51, 130);
									--params[18];
								}
								else if (player.action == 229 && action != 52)
								{
									setSound(52, 130);
									--params[18];
								}
								else if (player.action == 232)
								{
									params[18] = 0;
								}
							}

							if (player.action != 226 && player.action != 227 && player.action != 228 && player.action != 229)
							{
								((Actor) player).setTrialRect(0);
							}

							if (rangeOverlap(defaultFlags, 0, defaultFlags, 4))
							{
								// Map cell of the actor
								int x = 0;
								int y = ((posY + bounds[1] - 256) / 5120);

								// Steps 1536 (six units) at a time toward the side given by bit 0
								// of the player's facing until the tile at the leading edge reads
								// 1 or the defaultFlags limit is passed, then steps back once.
								if ((player.facing & 1) != 0)
								{
									if (posX > defaultFlags[0] + 256)
									{
										do
										{
											posX = posX - 1536;
										}
										while (Game.tileAt(x = ((posX + bounds[0]) / 5120), y) != 1 && posX >= defaultFlags[0] + 256);

										posX = posX + 1536;
									}
								}
								else
								{
									if (posX < defaultFlags[2] - 256)
									{
										do
										{
											posX = posX + 1536;
										}
										while (Game.tileAt(x = ((posX + bounds[2]) / 5120), y) != 1 && posX <= defaultFlags[2] - 256);

										posX = posX - 1536;
									}
								}
							}
							// Returning here means state 512 is set without queueing a display or
							// updating the view.
							state = 512;
							return;
						}
					}
					else
					{
						// Reached for arg 1, a listed player action, or params[8] 33: the object
						// is knocked away from the other at 2048.
						if (posX > other.posX)
						{
							speedX = 8 << 8;
						}
						else
						{
							speedX = -8 << 8;
						}
						speedY = 0;

						if (other.params[4] >= 3 && params[8] != 33 && player.action != 197 && player.action != 199 && player.action != 200 && player.action != 201 && player.action != 202)
						{
							params[18] = 0;
							// Each level above 3 adds a quarter: other.params[4] of 5 turns 2048
							// into 2048 + 1024 = 3072, and the hit count is zeroed.
							speedX += (speedX * (other.params[4] - 3)) >> 2;
							speedY = 640;
						}
						else
						{
							--params[18];
						}

						if (player.action == 197)
						{
							Game.triggerEvent(3, 3, 7);

							// Player action 197 swaps sound ids 30 and 29 to 31 and 32; other
							// actions swap them back.
							if (params[15] == 30)
							{
								params[15] = 31;
							}
							else if (params[15] == 29)
							{
								params[15] = 32;
							}
						}
						else
						{
							if (params[15] == 31)
							{
								params[15] = 30;
							}
							else if (params[15] == 32)
							{
								params[15] = 29;
							}
						}
						
						setSound(params[15], 6);
					}

					// Remaining hits keep state 256; when none are left, state becomes 16 and the
					// count is clamped at 0.
					if (params[18] >= 1)
					{
						state = 256;
					}
					else
					{
						state = 16;
						params[18] = 0;
					}

					if (player.action == 6)
					{
						// With bit 11 set, the player's speed is taken from its offset to
						// params[11] and params[12], with X halved, and the bit is cleared so this
						// applies once.
						if ((player.flags & (1 << 11)) != 0)
						{
							player.flags &= ~(1 << 11);
							player.speedX = (-player.params[11] + player.posX) >> 1;
							player.speedY = (-player.params[12] + player.posY);
						}

						if (player.speedY > 0)
						{
							player.speedY = -player.speedY;
						}
					}

					queueDisplay(arg);
					Game.updateView(1, -1, false);
				}
				return;

			case 65543:
			
				// params[1] selects the pickup kind; caps are 99 for player.params[14], 999 for
				// [13] and 100 for [15].
				switch (params[1])
				{
					case 32:

						setSound(14, 0);
						spawnEffect((short) 15);
						Game.updateView(0, -1, false);

						++player.params[14];
						if (player.params[14] > 99)
						{
							player.params[14] = 99;
						}

						break;

					case 16:

						setSound(7, 0);
						spawnEffect((short) 16);
						player.params[24] = 1;

						Game.updateView(1, -1, false);

						break;

					case 8:

						setSound(11, 0);
						spawnEffect((short) 12);
						player.params[25] = 200;

						Game.updateView(0, -1, false);

						break;

					case 4:

						setSound(1, 0);
						spawnEffect((short) 2);
						// A negative params[13] is reset to 0 before adding.
						if (player.params[13] < 0)
						{
							player.params[13] = 0;
						}
						player.params[13] += 5;
						if (player.params[13] > 999)
						{
							player.params[13] = 999;
						}

						player.params[15] += 5;
						if (player.params[15] > 100)
						{
							player.params[15] = 100;
						}

						break;

					case 2:

						setSound(4, 0);
						spawnEffect((short) 5);
						player.params[15] += 30;
						if (player.params[15] > 100)
						{
							player.params[15] = 100;
						}
						break;

					case 1:

						setSound(9, 0);

						if (player.params[13] < 0)
						{
							player.params[13] = 0;
						}

						// targetId 29999 adds PlayerVehicle.spawnCount, 29998 adds 5, and any
						// other value adds 1.
						if (targetId == 29999)
						{
							player.params[13] += PlayerVehicle.spawnCount;
						}
						else if (targetId == 29998)
						{
							player.params[13] += 5;
						}
						else
						{
							++player.params[13];
						}

						if (player.params[13] > 999)
						{
							player.params[13] = 999;
						}

						++player.params[15];

						if (player.params[15] > 100)
						{
							player.params[15] = 100;
						}
						break;

					default:
						break;
				}

				state = 4;

				// Every kind except 1, including unmatched values, counts toward Game.pickupCount.
				if (params[1] != 1)
				{
					++Game.pickupCount;
				}
				return;
				
			case 65545:

				// Launched at speedY 3840 (fifteen units) with the other object's horizontal
				// speed.
				speedY = 3840;
				speedX = other.speedX;
				params[4] = 1;
				state = 2;
				++Game.launchCount;
				Game.updateView(1, -1, false);
				return;

			default:
				return;
		}

		queueDisplay(arg);
	}

	private void queueDisplay(final int arg)
	{
		int y = posY;

		if (type == 47)
		{
			// Type 47 draws its display offset by 130 units in y.
			y += (0x82 << 8);
		}

		// Arg 1 uses localActor's commandParam and facing unchanged. Other args use this object's
		// commandParam plus one: variant 6 while the player is in a listed action, 7 for type
		// 65539 and 5 otherwise.
		if (arg == 1)
		{
			createDisplay(1073741824, 7, 5, (posX >> 8), (y >> 8), localActor.commandParam, localActor.facing);
		}
		else if (isAnimating())
		{
			createDisplay(1073741824, 7, 6, (posX >> 8), (y >> 8), commandParam + 1, facing);
		}
		else if (type == 65539)
		{
			createDisplay(1073741824, 7, 7, (posX >> 8), (y >> 8), commandParam + 1, facing);
		}
		else
		{
			createDisplay(1073741824, 7, 5, (posX >> 8), (y >> 8), commandParam + 1, facing);
		}
	}
	
	/**
	 * True only for player actions 181, 182 and 197 to 202; it can be static because it reads only
	 * the shared player.
	 */
	private static boolean isAnimating()
	{
		if (player.action == 197 ||
			player.action == 198 ||
			player.action == 199 ||
			player.action == 200 ||
			player.action == 201 ||
			player.action == 202 ||
			player.action == 181 ||
			player.action == 182)
		{
			return true;
		}

		return false;
	}

}

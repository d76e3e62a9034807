/**
 * Moves a unit in fixed point along an array of 16 waypoints and draws it as a per-heading body
 * sprite with six coloured overlay sprites, plus optional one-shot effect animations and a smoke
 * puff. addWaypoint or addWaypointOrReset queue waypoints and sum the path length. startPath then
 * sets up the first segment and switches to MOVING. update is called each frame to step the
 * position, snap onto reached waypoints, blend the heading, and finish in STOPPING or DONE. init
 * and setPalette must run before draw, which reads the frames, the tables and palette.marks.
 */
final class Walker {

	/**
	 * update acts only in MOVING; the constructor sets IDLE, update sets STOPPING at a kind 7 or 8
	 * waypoint and DONE at the path's end, and startPath or start set MOVING.
	 */
	final static int IDLE = 0;
	final static int MOVING = 1;
	final static int STOPPING = 2;
	final static int DONE = 3;

	private int state;

	private IntPoint currentVector = new IntPoint();
	private IntPoint targetVector = new IntPoint();
	private IntPoint velocityVector = new IntPoint();

	// Current position, in fixed point.
	private IntPoint position = new IntPoint();

	private IntPoint targetPosition = new IntPoint();

	private IntPoint lastPosition = new IntPoint();

	// True until the walker has passed halfPathLength
	private boolean rampingUp;

	// Distances, in fixed point
	private int pathLength;
	/**
	 * Not half the path: startPath sets it to pathLength / 2 + pathLength / 8, for example 500
	 * when pathLength is 800.
	 */
	private int halfPathLength;
	/**
	 * Sum of segmentProgress over finished segments; update adds the current segmentProgress to it
	 * to get progress along the whole path.
	 */
	private int distanceTravelled;
	/**
	 * Length from the segment's start to its target waypoint, set when a segment begins; it is the
	 * divisor of the heading blend in update.
	 */
	private int segmentLength;
	/**
	 * Recomputed at the top of each update as the distance from the segment's start to the current
	 * position.
	 */
	private int segmentProgress;

	/**
	 * There is no bounds check, so a 17th add without a reset throws
	 * ArrayIndexOutOfBoundsException. While queuing, waypointIndex is the next free slot; after
	 * startPath it is the waypoint being walked to.
	 */
	private UnitEffect[] waypoints = new UnitEffect[16];
	private int waypointIndex;
	private int waypointCount;
	private UnitEffect currentWaypoint;

	/**
	 * Indexes walkFrames, the effect frames and every per-heading table; the tables hold 16 rows,
	 * and update wraps its blended value into 0 to headingSteps - 1.
	 */
	private int heading;
	private int fromHeading;
	private int toHeading;
	/**
	 * Is 8 by default and 16 after setDoubleHeadings(true); it is the wrap size for all heading
	 * arithmetic.
	 */
	private int headingSteps;

	private boolean pathComplete;
	private boolean hasStarted;

	private Sprite[] walkFrames;
	private Sprite[] stepFrames;
	private Sprite[] secondaryFrames;
	private ScrollList walkEffect = new ScrollList();
	private ScrollList stepEffect = new ScrollList();
	private ScrollList smokeEffect = new ScrollList();

	/**
	 * init sets this to limbOrder; draw reads the slot drawn at step limb of heading h from index
	 * h * 6 + limb.
	 */
	private int[] drawOrder;
	/**
	 * init sets this to segmentLengthsA; slot s of heading h has its x offset at h * 12 + s * 2,
	 * with y right after.
	 */
	private int[] partOffsets;
	private int[] partIndices;
	private int[] partOrder;
	private GameState palette;
	private boolean showPrimary;
	private boolean showSecondary;
	private boolean showSmoke;
	/**
	 * Screen position of the smoke puff, fixed at the first draw that shows smoke, so the puff
	 * stays put while the walker moves.
	 */
	private int smokeX;
	private int smokeY;
	private boolean smokeInitialised;

	private boolean enabled;

	/**
	 * Half width and full height of personBlue.png, taken in init; draw subtracts them so a table
	 * offset marks the bottom-centre of each overlay sprite.
	 */
	private int personHalfWidth;
	private int personHeight;

	// Per heading, the order in which the six person slots are drawn
	private static final int[] limbOrder = new int[] {
		0, 1, 2, 3, 4, 5,
		0, 1, 2, 3, 4, 5,
		0, 1, 2, 3, 4, 5,
		0, 2, 4, 1, 3, 5,
		4, 2, 0, 5, 3, 1,
		4, 5, 2, 3, 0, 1,
		4, 5, 2, 3, 0, 1,
		5, 4, 3, 2, 1, 0,
		5, 4, 3, 2, 1, 0,
		5, 4, 3, 2, 1, 0,
		5, 4, 3, 2, 1, 0,
		1, 0, 3, 2, 5, 4,
		1, 0, 3, 2, 5, 4,
		1, 0, 3, 2, 5, 4,
		0, 1, 2, 3, 4, 5,
		0, 1, 2, 3, 4, 5
	};

	// Per heading, x/y pixel offsets of the six person slots
	private static final int[] segmentLengthsA = new int[] {
		14, 9, 17, 12, 12, 11, 15, 14, 9, 13, 12, 16,
		14, 9, 15, 12, 11, 10, 12, 13, 8, 11, 9, 14,
		15, 9, 15, 12, 11, 9, 11, 12, 7, 9, 7, 12,
		16, 9, 14, 12, 12, 8, 10, 11, 9, 6, 7, 9,
		15, 9, 12, 11, 13, 7, 10, 9, 11, 5, 8, 7,
		17, 8, 13, 10, 15, 5, 11, 7, 14, 3, 10, 5,
		18, 9, 13, 9, 18, 6, 13, 6, 18, 3, 13, 3,
		19, 10, 15, 9, 20, 7, 16, 6, 21, 4, 17, 3,
		19, 11, 16, 8, 21, 9, 18, 6, 23, 7, 20, 4,
		18, 11, 17, 8, 21, 10, 20, 7, 24, 9, 23, 6,
		16, 12, 16, 9, 20, 12, 20, 9, 24, 12, 24, 9,
		16, 12, 16, 9, 19, 13, 19, 10, 22, 14, 22, 11,
		14, 12, 17, 10, 17, 14, 20, 12, 20, 16, 23, 14,
		14, 12, 17, 10, 16, 14, 19, 12, 17, 17, 21, 15,
		14, 11, 18, 11, 14, 13, 18, 13, 14, 16, 18, 16,
		14, 11, 17, 11, 13, 13, 16, 14, 11, 16, 14, 17
	};

	private static final int[] segmentLengthsB = new int[] {
		11, 10, 14, 13, 9, 13, 12, 16, 7, 16, 10, 19,
		11, 9, 13, 12, 8, 11, 10, 14, 5, 14, 7, 17,
		12, 9, 12, 12, 9, 10, 9, 13, 5, 11, 5, 14,
		13, 7, 12, 10, 10, 7, 9, 10, 7, 7, 6, 10,
		13, 7, 11, 10, 11, 6, 9, 9, 9, 5, 7, 8,
		14, 7, 11, 8, 13, 6, 10, 7, 12, 5, 9, 6,
		16, 8, 12, 8, 16, 6, 12, 6, 16, 4, 12, 4,
		17, 9, 14, 8, 18, 7, 15, 6, 19, 5, 16, 4,
		19, 8, 16, 6, 21, 7, 18, 5, 23, 6, 20, 4,
		18, 9, 16, 6, 21, 9, 19, 6, 24, 9, 22, 6,
		18, 10, 17, 7, 21, 11, 20, 8, 24, 11, 23, 8,
		17, 12, 19, 10, 20, 13, 22, 11, 23, 15, 25, 13,
		15, 12, 17, 11, 18, 14, 20, 13, 21, 17, 23, 16,
		14, 12, 17, 10, 16, 15, 19, 13, 17, 18, 20, 17,
		13, 11, 17, 11, 13, 14, 17, 14, 13, 18, 17, 18,
		12, 10, 16, 11, 11, 14, 15, 15, 10, 18, 14, 19
	};

	private static final int[] segmentLengthsC = new int[] {
		13, 7, 15, 9, 11, 9, 13, 11, 9, 11, 11, 13,
		14, 6, 15, 9, 11, 7, 12, 10, 8, 9, 9, 12,
		13, 6, 13, 10, 10, 6, 10, 10, 7, 7, 7, 11,
		14, 6, 13, 9, 12, 5, 11, 8, 9, 4, 8, 7,
		15, 7, 12, 9, 13, 5, 10, 7, 11, 3, 8, 5,
		15, 6, 12, 7, 14, 4, 11, 5, 13, 2, 10, 3,
		16, 7, 12, 7, 16, 5, 12, 5, 16, 2, 12, 2,
		17, 7, 14, 6, 18, 5, 15, 4, 19, 3, 16, 2,
		18, 8, 15, 6, 19, 6, 16, 4, 21, 5, 18, 3,
		16, 9, 14, 6, 19, 8, 17, 5, 22, 7, 20, 4,
		15, 10, 15, 6, 18, 9, 18, 5, 21, 10, 21, 6,
		14, 10, 15, 6, 17, 11, 18, 7, 20, 12, 21, 8,
		14, 10, 16, 7, 16, 11, 18, 8, 18, 13, 20, 10,
		12, 9, 16, 7, 13, 11, 17, 9, 15, 14, 19, 12,
		12, 7, 17, 7, 12, 10, 17, 10, 12, 13, 17, 13,
		12, 8, 16, 9, 11, 10, 15, 11, 10, 12, 14, 13
	};

	// Per heading, x/y pixel offset of the smoke effect
	private static final int[] pixelOffsetsIndex = new int[] {
		2, 17,  1, 14, 1, 7, 3, 3,
		5, 1,   9, 1,  17, 1, 22, 1,
		27, 3,  28, 6, 29, 12, 28, 16,
		23, 18, 18, 20, 12, 20, 8, 18
	};
	
	// Per heading, x/y pixel offset added by getPositionWithOffset
	private static int[] pixelOffsets = new int[] {
		15, 13, 15, 13,
		15, 13, 15, 13,
		15, 13, 15, 13,
		15, 13, 15, 13,
		15, 13, 15, 13,
		15, 13, 15, 13,
		15, 13, 15, 13,
		15, 13, 15, 13
	};

	/**
	 * Starts IDLE with an empty path and 8 headings; frames and effects stay unset until init.
	 */
	Walker() {
		state = IDLE;
		waypointIndex = 0;
		headingSteps = 8;
		waypointCount = 0;
		pathLength = 0;
		hasStarted = false;
		pathComplete = false;
	}

	/** Moves the walker along its waypoints; delta is the elapsed time in milliseconds */
	final void update(int delta) {
		// IDLE, STOPPING and DONE leave position and heading untouched.
		if (state == MOVING) {
			final IntPoint lastPos = new IntPoint();

			// The first segment starts at lastPosition, which startPath records; later segments
			// start at the previous waypoint.
			if (waypointIndex == 0) {
				lastPos.copyFrom(lastPosition);
			} else {
				lastPos.set(
						FixedMath.toFixed(waypoints[waypointIndex - 1].x),
						FixedMath.toFixed(waypoints[waypointIndex - 1].y));
			}
			segmentProgress = distance(position, lastPos);

			int totalProgress = segmentProgress + distanceTravelled;

			// While rampingUp, the whole-path end check is skipped; once total progress passes
			// halfPathLength, reaching pathLength snaps to the last waypoint and ends the walk
			// even if segments remain.
			if (rampingUp == false) {
				if (totalProgress >= pathLength) {
					waypointIndex = waypointCount - 1;
					setCurrentWaypoint(waypoints[waypointIndex]);
					state = DONE;
					return;
				}
			} else if (totalProgress > halfPathLength) {
				rampingUp = false;
			}

			// When the segment is finished, the reached waypoint becomes position and
			// currentWaypoint, and its heading becomes the start heading of the next segment.
			if (segmentProgress >= segmentLength) {
				distanceTravelled += segmentProgress;

				UnitEffect currentEffect = waypoints[waypointIndex];
				setCurrentWaypoint(currentEffect);

				heading = waypointHeading(waypoints[waypointIndex]);
				waypointIndex++;
				if (waypointIndex >= waypointCount) {
					waypointIndex = waypointCount - 1;
					setCurrentWaypoint(waypoints[waypointIndex]);
					state = DONE;
					return;
				}

				final IntPoint currentPos = new IntPoint();
				currentPos.set(
						FixedMath.toFixed(waypoints[waypointIndex].x),
						FixedMath.toFixed(waypoints[waypointIndex].y));

				// position was just snapped onto the reached waypoint, so this is the new
				// segment's full length.
				segmentLength = distance(position, currentPos);
				segmentProgress = 0;
				fromHeading = heading;
				toHeading = waypointHeading(waypoints[waypointIndex]);

				boolean stopAtWaypoint = false;
				// currentWaypoint is the waypoint just reached; kinds 7 and 8 pause in STOPPING,
				// and start resumes with the next segment already set up.
				switch (currentWaypoint.kind) {
				/* fall thru */
				case 7:
				case 8:
					stopAtWaypoint = true;
					break;
				}

				if (stopAtWaypoint == true) {
					state = STOPPING;
					return;
				}
			}

			int dt = delta;

			if (state != IDLE) {
				targetVector.set(FixedMath.toFixed(waypoints[waypointIndex].x),
						FixedMath.toFixed(waypoints[waypointIndex].y));

				// The interpolated vector only updates currentVector; velocityVector is then
				// reused as scratch for the step.
				velocityVector.interpolate(currentVector, targetPosition, dt);

				currentVector.copyFrom(velocityVector);

				// Step length per frame in fixed point is half the screen height per second: a
				// 320-pixel screen with delta 50 gives 160 * 50 / 1000 = 8 pixels.
				int drop = BaseCanvas.getInstance().getScreenHeight() / 2;
				drop = FixedMath.toFixed(drop);

				int gravity = (drop * dt) / 1000;

				velocityVector.copyFrom(targetVector);
				velocityVector.subtract(position);

				int temp = velocityVector.distance();

				// When the waypoint is closer than one step, the walker lands exactly on it.
				if (temp < gravity) {
					velocityVector.copyFrom(targetVector);
				} else {
					// Step from the position towards the target by the distance gravity
					if (gravity < FixedMath.toFixed(1)) {
						// Dividing by 1 / gravity equals multiplying by gravity; this form is
						// taken when gravity is below one fixed unit.
						int divisor = FixedMath.toFixed(1);

						int inv = FixedMath.divide(divisor, gravity);

						velocityVector.posX = FixedMath.divide(velocityVector.posX, inv);
						velocityVector.posY = FixedMath.divide(velocityVector.posY, inv);
					} else {
						velocityVector.posX = FixedMath.multiply(velocityVector.posX,
								gravity);
						velocityVector.posY = FixedMath.multiply(velocityVector.posY,
								gravity);
					}

					// Multiplying by 1 / temp equals dividing by temp, so both branches give delta
					// * gravity / temp, a step of length gravity toward the target: delta (30, 40)
					// of length 50 with gravity 8 gives (4.8, 6.4).
					if (temp < FixedMath.toFixed(1)) {
						int inv = FixedMath.toFixed(1);

						inv = FixedMath.divide(inv, temp);

						velocityVector.posX = FixedMath.multiply(velocityVector.posX,
								inv);
						velocityVector.posY = FixedMath.multiply(velocityVector.posY,
								inv);
					} else {
						velocityVector.posX = FixedMath.divide(velocityVector.posX,
								temp);
						velocityVector.posY = FixedMath.divide(velocityVector.posY,
								temp);
					}

					// The scaled direction is an offset, so it is added to the position to give
					// the new one.
					velocityVector.posX += position.posX;
					velocityVector.posY += position.posY;
				}

				position.copyFrom(velocityVector);
			}

			// The heading is blended by segment progress, turning the short way round: with 8
			// steps, from 7 to 1 gives delta -6, which wraps to +2 and passes through 0.
			if (fromHeading != toHeading) {
				int headingDelta = toHeading - fromHeading;
				if (headingDelta > (headingSteps / 2)) {
					headingDelta -= headingSteps;
				} else if (headingDelta < -(headingSteps / 2)) {
					headingDelta += headingSteps;
				}
				// Linear blend: from 2 to 4 at half the segment gives 2 + 2 * 1 / 2 = 3;
				// segmentProgress is the value from before this frame's move.
				heading = fromHeading + ((headingDelta * segmentProgress) / segmentLength);
				heading %= headingSteps;
				// Java's % keeps the sign of a negative value, so these loops bring heading into 0
				// to headingSteps - 1.
				while (heading < 0) {
					heading += headingSteps;
				}
				while (heading >= headingSteps) {
					heading -= headingSteps;
				}
			}
		}
	}

	/** Adds a waypoint to the path */
	final void addWaypoint(UnitEffect effect) {
		addWaypointOrReset(effect, false);
	}

	/**
	 * If reset is true, the path is cleared first. Adds a new waypoint to the
	 * path unless the path is already complete.
	 */
	final void addWaypointOrReset(UnitEffect effect, boolean reset) {
		// A reset clears the count and length but not the stored entries, which new adds
		// overwrite.
		if (reset == true) {
			waypointIndex = 0;
			waypointCount = 0;
			pathLength = 0;
			pathComplete = false;
		}
		// After a waypoint whose needsTarget is true, further waypoints are ignored until a reset.
		if (pathComplete == true) {
			return;
		}

		waypoints[waypointIndex] = effect;

		final IntPoint pos1;
		final IntPoint pos2;

		pos1 = new IntPoint();
		pos2 = new IntPoint();

		// The first waypoint's length is measured from the current position, and later ones from
		// the previous waypoint.
		if (waypointIndex == 0) {
			pos1.copyFrom(position);
		} else {
			pos1.set(FixedMath.toFixed(waypoints[waypointIndex - 1].x),
					FixedMath.toFixed(waypoints[waypointIndex - 1].y));
		}
		pos2.set(FixedMath.toFixed(waypoints[waypointIndex].x),
				FixedMath.toFixed(waypoints[waypointIndex].y));

		pos2.subtract(pos1);

		// pathLength is the sum of straight-line lengths; startPath derives halfPathLength from it
		// and update uses it for the end check.
		pathLength += pos2.distance();
		waypointIndex++;
		waypointCount++;
		if (effect.needsTarget()) {
			pathComplete = true;
		}
	}

	/**
	 * Starts walking along the current list of waypoints
	 */
	final void startPath() {
		// Needs at least one queued waypoint, since it reads waypoints[0].
		state = MOVING;
		rampingUp = true;
		waypointIndex = 0;

		int curVelX = 256;
		int curVelY = 0;

		currentVector.set(curVelX, curVelY);

		int speed = 60;
		speed = FixedMath.toFixed(speed);

		currentVector.set(speed, 0);

		final IntPoint currentPos = new IntPoint();

		currentPos.set(FixedMath.toFixed(waypoints[waypointIndex].x),
				FixedMath.toFixed(waypoints[waypointIndex].y));

		// The threshold is about five eighths of the path: pathLength 800 gives 400 + 100 = 500.
		halfPathLength = pathLength / 2;
		halfPathLength += (pathLength / 8);

		distanceTravelled = 0;

		segmentLength = distance(position, currentPos);
		segmentProgress = 0;

		// Saved so update can measure the first segment's progress from the starting point.
		lastPosition.copyFrom(position);

		fromHeading = heading;
		toHeading = waypointHeading(waypoints[waypointIndex]);
	}

	// Distance between two points
	private final static int distance(IntPoint one, IntPoint two) {
		IntPoint p = new IntPoint();
		p.copyFrom(two);
		p.subtract(one);
		return p.distance();
	}

	private final static int waypointHeading(UnitEffect dot) {
		return dot.heading;
	}

	/**
	 * Snaps position onto the waypoint, converting its integer coordinates to fixed point, takes
	 * its heading, and marks the walker as started.
	 */
	final void setCurrentWaypoint(UnitEffect dot) {
		position.set(FixedMath.toFixed(dot.x),
				FixedMath.toFixed(dot.y));
		heading = waypointHeading(dot);
		currentWaypoint = dot;
		hasStarted = true;
	}

	/**
	 * Does nothing unless init found effects enabled; otherwise it plays sound 3 and starts
	 * walkEffect with the stepFrames entry for the heading, which draw shows in place of the body
	 * sprite until it is ready.
	 */
	final void playWalkEffect() {
		if (enabled) {
			int i;

			SoundPlayer soundResources = GameCanvas.instance.getAudio();
			soundResources.playSound(3);

			i = heading;

			walkEffect.reset(100);
			walkEffect.reset(300);
			walkEffect.addItem(stepFrames[i]);
			walkEffect.layout();
			showPrimary = true;
		}
	}

	/**
	 * The smoke list is filled in init, so only the flag and layout are needed here; draw fixes
	 * the puff position the first time it shows smoke.
	 */
	final void startSmoke() {
		showSmoke = true;
		smokeEffect.layout();
	}

	/**
	 * Works like playWalkEffect with sound 5, stepEffect and the smokeFrames given to init; draw
	 * prefers this frame when both effects run.
	 */
	final void playStepEffect() {
		if (enabled) {
			SoundPlayer soundResources = GameCanvas.instance.getAudio();
			soundResources.playSound(5);

			stepEffect.reset(100);
			stepEffect.reset(200);
			stepEffect.addItem(secondaryFrames[heading]);
			stepEffect.layout();
			showSecondary = true;
		}
	}

	/**
	 * hasStartStop decides enabled; when it is false, the effect frames are not kept, the play
	 * methods do nothing and the done checks return true, while the smoke list and overlay sizes
	 * are set up either way.
	 */
	final void init(Sprite[] frames, Sprite[] stepFrames, Sprite[] smokeFrames) {
		GameCanvas gameCanvas;

		walkFrames = frames;
		gameCanvas = GameCanvas.instance;
		enabled = gameCanvas.hasStartStop;
		if (enabled) {
			this.stepFrames = stepFrames;
			secondaryFrames = smokeFrames;

			walkEffect.reset(300);
			stepEffect.reset(200);
		}
		smokeEffect.reset(100);
		smokeEffect.reset(100);
		gameCanvas = GameCanvas.instance;
		smokeEffect.addItems(gameCanvas.imageCache, "smoke0", ".png", 4, false, false);

		drawOrder = limbOrder;
		partOffsets = segmentLengthsA;
		partIndices = segmentLengthsB;
		partOrder = segmentLengthsC;

		if (enabled) {
			showPrimary = false;
			showSecondary = false;
		}
		gameCanvas = GameCanvas.instance;
		personHalfWidth = gameCanvas.imageCache.getImage("personBlue.png")
				.getWidth() / 2;
		gameCanvas = GameCanvas.instance;
		personHeight = gameCanvas.imageCache.getImage("personBlue.png")
				.getHeight();
	}

	/**
	 * With effects disabled there is nothing to wait for, so this reports done.
	 */
	final boolean isWalkEffectDone() {
		if (enabled) {
			return walkEffect.isReady();
		} else {
			return true;
		}
	}

	final boolean isStepEffectDone() {
		if (enabled) {
			return stepEffect.isReady();
		} else {
			return true;
		}
	}

	private void fillPosition(int[] position) {
		position[0] = FixedMath.toInt(this.position.posX);
		position[1] = FixedMath.toInt(this.position.posY);
	}

	/**
	 * Writes the integer pixel position plus the heading's pair from pixelOffsets, which is (15,
	 * 13) for each of its 16 headings.
	 */
	final void getPositionWithOffset(int[] intArray) {

		fillPosition(intArray);

		final int index = heading << 1;

		intArray[0] += pixelOffsets[index];
		intArray[1] += pixelOffsets[index + 1];
	}

	final void draw(Painter painter, int x, int y) {

		int intHeading = heading;
		int currentX;
		int currentY;
		int limb;
		Sprite personSprite = null;

		int[] intArray = new int[2];
		fillPosition(intArray);
		currentX = intArray[0];
		currentY = intArray[1];
		currentX += x;
		currentY += y;

		int[] colourScheme;

		if (enabled == true) {
			if (showPrimary == true) {
				if (walkEffect.isReady() != true) {
					personSprite = walkEffect.getSelectedItem();
				} else {
					showPrimary = false;
				}
			}
			// This check runs second, so the stepEffect frame wins when both animations run; each
			// flag clears once its animation is ready.
			if (showSecondary == true) {
				if (stepEffect.isReady() != true) {
					personSprite = stepEffect.getSelectedItem();
				} else {
					showSecondary = false;
				}
			}
		}

		if (personSprite == null) {
			personSprite = walkFrames[intHeading];
		}

		if (showSmoke == true) {
			if (smokeInitialised != true) {
				int index;
				int smokeX;
				int smokeY;

				// The smoke offset pair for the heading sits at index heading * 2 in
				// pixelOffsetsIndex.
				index = intHeading << 1;
				smokeX = pixelOffsetsIndex[index++];
				smokeY = pixelOffsetsIndex[index];

				this.smokeX = currentX + smokeX;
				this.smokeY = currentY + smokeY;
				smokeInitialised = true;
			}
			// Smoke is drawn before the body, so the body covers it.
			if (smokeEffect.isReady() != true) {
				smokeEffect.getSelectedItem().draw(painter,
						smokeX, smokeY);
			} else {
				showSmoke = false;
			}
		}

		personSprite.draw(painter, currentX, currentY);

		int indexA;
		int indexB;
		final Sprite spriteA;
		final Sprite spriteB;

		colourScheme = palette.marks;
		// For heading 3, drawOrder entries 18 to 23 give slots 0, 2, 4, 1, 3, 5, and slot 0 reads
		// partOffsets[36] and [37], the offset (16, 9).
		indexA = intHeading * 12;
		indexB = intHeading * 6;

		GameCanvas gameCanvas = GameCanvas.instance;
		spriteA = gameCanvas.imageCache.getImage("personBlue.png");
		gameCanvas = GameCanvas.instance;
		spriteB = gameCanvas.imageCache.getImage("personPink.png");

		for (limb = 0; limb < 6; limb++) {
			int ox = indexA + (drawOrder[indexB] << 1);
			int offsetX = partOffsets[ox];
			int offsetY = partOffsets[++ox];

			offsetX -= personHalfWidth;
			offsetY -= personHeight;

			final int colour;

			// palette.marks holds one value per slot: -1 hides the slot, 0 draws personBlue.png
			// and any other value draws personPink.png.
			colour = colourScheme[drawOrder[indexB]];
			if (colour != -1) {
				if (colour == 0) {
					spriteA.draw(painter, currentX + offsetX, currentY + offsetY);
				} else {
					spriteB.draw(painter, currentX + offsetX, currentY + offsetY);
				}
			}

			indexB++;
		}
	}

	/**
	 * Must be set before draw, which reads palette.marks for slots 0 to 5.
	 */
	final void setPalette(GameState values) {
		palette = values;
	}

	/**
	 * With 8 headings, only the first 8 rows of each per-heading table are reached.
	 */
	final void setDoubleHeadings(boolean flag) {
		int steps = flag ? 16 : 8;
		headingSteps = steps;
	}

	final int getState() {
		return state;
	}

	/**
	 * Only sets MOVING and keeps waypointIndex and the segment values, so a walk paused in
	 * STOPPING resumes where it stopped.
	 */
	final void start(int delay) {
		state = MOVING;
	}

	/**
	 * The last waypoint snapped onto by setCurrentWaypoint, or null before any.
	 */
	final UnitEffect getCurrentWaypoint() {
		return currentWaypoint;
	}

	/**
	 * Size of the body sprite for the current heading, so init must have run.
	 */
	final int getFrameWidth() {
		return walkFrames[heading].getWidth();
	}

	final int getFrameHeight() {
		return walkFrames[heading].getHeight();
	}

	final boolean hasStarted() {
		return hasStarted;
	}

	final boolean isPathComplete() {
		return pathComplete;
	}
}

/**
 * Runs the per-frame simulation and setup for a physics-driven play screen, as static routines on
 * state inherited from Game. updateSprites moves each active entity by its type code, mostly with
 * spring pulls toward a target and damping applied per 100 ms slice, on 16.16 fixed-point
 * positions, and then pushes pixel positions to the sprites. checkCollisions uses those positions
 * to mark nearby pairs in the contacts matrix, test their bodies and score matches. The loaders
 * read archive bytes through the shared readPos cursor, so each resets it before parsing.
 * updateTrail, updateAnimation, updateGameState and updateTimers drive the aiming trail, the
 * carrier animations, the result screen and the bonus timers.
 */
public final class SpriteUpdater extends Game {

    /**
     * Advances every entity slot by one frame and does nothing while paused. Each active entity is
     * dispatched on its type code, then its angle is wrapped and its sine and cosine are cached.
     * Every slot, active or not, then stores its body count and step as the previous values, which
     * the next call compares against to detect change.
     */
    public static final void updateSprites() {
        if (isPaused()) {
            return;
        }
        for (int index = 0; index < entityCount; index++) {
            Entity entity = entities[index];
            if (entity.active) {
                // Type 0 entities ride on a target height that shifts as their body count changes.
                // Modes 2, 3, 10 and 11 skip them entirely, so they neither move nor animate
                // there.
                if (entity.type == 0) {
                    if (gameMode != 2 && gameMode != 3 && gameMode != 10 && gameMode != 11) {
                        // The bottom edge plus 8 pixels (524288 is 8 << 16) selects the shift per
                        // body gained and the reset impulse from the three depth thresholds.
                        // Deeper bottoms get smaller values. For example, a bottom above
                        // depthThreshold1 gives 327680 (5 << 16) per body and an impulse of
                        // 1966080.
                        int bottom = entity.bottom + entity.y + 524288;
                        int riseFactor;
                        int impulse;
                        if (bottom < depthThreshold1) {
                            riseFactor = 327680;
                            impulse = 1966080;
                        } else if (bottom < depthThreshold2) {
                            riseFactor = 262144;
                            impulse = 1310720;
                        } else if (bottom < depthThreshold3) {
                            riseFactor = 196608;
                            impulse = 983040;
                        } else {
                            riseFactor = 131072;
                            impulse = 327680;
                        }
                        // The top edge minus 8 pixels selects the shift per body lost. It is small
                        // near the top and largest past depthThreshold3.
                        int top = entity.y - 524288;
                        int sinkFactor;
                        if (top < depthThreshold1) {
                            sinkFactor = 131072;
                        } else if (top < depthThreshold2) {
                            sinkFactor = 131072;
                        } else if (top < depthThreshold3) {
                            sinkFactor = 196608;
                        } else {
                            sinkFactor = 262144;
                        }
                        // A positive delta scales by riseFactor and a negative one by sinkFactor,
                        // so the target moves one way when bodies are added and the other way when
                        // they are removed. Example: losing 2 bodies with the top past
                        // depthThreshold3 adds -2 * 262144, which is -8 pixels in 16.16.
                        int countDelta = entity.bodyCount - entity.prevBodyCount;
                        entity.targetY += countDelta * (countDelta > 0 ? riseFactor : sinkFactor);
                        int animation = -1;
                        int frame = -1;
                        int animSpeed = -1;
                        short step = entity.step;
                        // Frame selection runs only on the frame where step first differs from
                        // prevStep, which is stored at the end of each loop pass.
                        if (entity.step != entity.prevStep) {
                            int stepInterval = levelParams[0];
                            // When step lands on a multiple of levelParams[0], a reset is queued
                            // and then applied a few lines below in the same frame.
                            if (step % stepInterval == 0) {
                                entity.resetPending = true;
                            } else if (entity.sprite != null) {
                                // Frame follows how many steps remain until the next reset
                                frame = 0;
                                // With an interval of 5, step 4 gives frame 3, step 3 gives frame
                                // 2, step 2 gives frame 1 and step 1 gives frame 0. A step three
                                // or more away from the next multiple also stays at frame 0.
                                if ((step + 1) % stepInterval == 0) {
                                    frame = 3;
                                } else if ((step + 2) % stepInterval == 0) {
                                    frame = 2;
                                } else if ((step + 3) % stepInterval == 0) {
                                    frame = 1;
                                }
                                entity.facing = frame;
                                // The frame time of 30 is set only when the sprite's current
                                // animation index differs from the chosen frame number.
                                if (Sprite.getAnimation(entity.sprite) != frame) {
                                    animSpeed = 30;
                                }
                            }
                        }
                        // The queued reset calls applyImpulse with the depth-chosen impulse,
                        // switches to animation 4 and forces frame 0. This overrides any frame
                        // chosen above and clears the flag so it fires only once.
                        if (entity.resetPending) {
                            applyImpulse(index, 0, impulse);
                            animation = 4;
                            entity.facing = 0;
                            frame = entity.facing;
                            entity.resetPending = false;
                        }
                        // The main sprite and every extra sprite are kept in lockstep. The
                        // animation is applied first, then the frame time, then the frame, so the
                        // frame index lands on the animation just chosen.
                        if (animation != -1) {
                            Sprite.setAnimation(entity.sprite, animation, 30);
                            for (int k = 0; k < entity.extraCount; k++) {
                                Sprite.setAnimation(entity.extraSprites[k], animation, 30);
                            }
                        }
                        if (animSpeed != -1) {
                            Sprite.setFrameTime(entity.sprite, animSpeed);
                            for (int k = 0; k < entity.extraCount; k++) {
                                Sprite.setFrameTime(entity.extraSprites[k], animSpeed);
                            }
                        }
                        if (frame != -1) {
                            Sprite.setFrame(entity.sprite, frame);
                            for (int k = 0; k < entity.extraCount; k++) {
                                Sprite.setFrame(entity.extraSprites[k], frame);
                            }
                        }
                        // Keeps targetY at least 8 pixels below minTargetY by adding exactly the
                        // shortfall. Example: minTargetY 100 << 16 and targetY 104 << 16 gives 96
                        // < 100, so 4 << 16 is added and targetY becomes 108 << 16.
                        if (entity.targetY - 524288 < entity.minTargetY) {
                            entity.targetY += entity.minTargetY - entity.targetY + 524288;
                        }
                        // Spring pull: 5 percent of the distance to the target, shifted left by 4,
                        // divided by 1000 and then scaled by the frame time, is added to the
                        // velocity. Example: a 10-pixel gap (655360) gives 32768, then 524288,
                        // then 524, and at 16 ms adds 8384. Because the division comes before the
                        // multiply, very small gaps add nothing.
                        int velX = entity.velX + ((entity.targetX - entity.x) * 5 / 100 << 4) / 1000 * Engine.frameTime;
                        int velY = entity.velY + ((entity.targetY - entity.y) * 5 / 100 << 4) / 1000 * Engine.frameTime;
                        entity.timeAccum += Engine.frameTime;
                        // Damp once per 100 ms of elapsed time
                        while (entity.timeAccum > 100) {
                            // The vertical speed keeps 87 percent per slice and the horizontal
                            // speed 74 percent, so sideways motion settles faster. Any remainder
                            // of 100 ms or less carries over to the next frame.
                            velY = velY * 87 / 100;
                            velX = velX * 74 / 100;
                            entity.timeAccum -= 100;
                        }
                        // The clamp limits each axis to 32768, which moves 32768 << 4 = 8 << 16
                        // per 1000 ms, that is 8 pixels per second.
                        if (velX > 32768) {
                            velX = 32768;
                        } else if (velX < -32768) {
                            velX = -32768;
                        }
                        if (velY > 32768) {
                            velY = 32768;
                        } else if (velY < -32768) {
                            velY = -32768;
                        }
                        entity.velX = velX;
                        entity.velY = velY;
                        // Velocity is scaled by << 4 and then by frameTime / 1000, the same scale
                        // the spring used to build it.
                        entity.x += (velX << 4) * Engine.frameTime / 1000;
                        entity.y += (velY << 4) * Engine.frameTime / 1000;
                        // Past a side bound while still aiming outward, the target is pulled back
                        // inside the bound. The position itself is not clamped, so the spring
                        // brings the entity back over the following frames.
                        if (entity.x + entity.right > Body.maxX && entity.targetX > entity.x) {
                            entity.targetX = Body.maxX - entity.right;
                        }
                        if (entity.x + entity.left < Body.minX && entity.targetX < entity.x) {
                            entity.targetX = Body.minX - entity.left;
                        }
                        // Shifting the 16.16 coordinates right by 16 gives whole pixels for the
                        // sprite.
                        Sprite.setPosition(entity.sprite, entity.x >> 16, entity.y >> 16);
                        if (entity.extraCount > 0) {
                            for (int k = 0; k < entity.extraCount; k++) {
                                // Each extra sprite sits extraOffsets[k] * 16 pixels to the side
                                // (1048576 is 16 << 16) at the same height. Drift is applied only
                                // when there are no extra sprites.
                                Sprite.setPosition(entity.extraSprites[k], entity.x + entity.extraOffsets[k] * 1048576 >> 16, entity.y >> 16);
                            }
                        } else if (entity.canDrift && entity.bodyCount > 0) {
                            updateDrift(index);
                        }
                    }

                } else if (entity.type == 1) {
                    // Type 1 entities come in pairs through partner, and the pair's midpoint stays
                    // fixed while the two targets split around it.
                    Entity partner = entities[entity.partner];
                    int middle = entity.y + partner.y >> 1;
                    // Only the lower-index member of a pair computes both targets, so each pair is
                    // solved once per frame. If both members have bodies, the offset is the
                    // difference in body counts times 6 pixels (393216). If only one has bodies,
                    // the offset is plus or minus middle, and if neither has any it is 0. Example:
                    // counts 3 and 1 put this entity 12 pixels past middle and its partner 12
                    // pixels short of it.
                    if (entity.partner > index) {
                        int offset = entity.bodyCount != 0 && partner.bodyCount != 0 ? (entity.bodyCount - partner.bodyCount) * 393216
                                : entity.bodyCount == 0 && partner.bodyCount == 0 ? 0 : entity.bodyCount == 0 ? -middle : middle;
                        // Reduces the offset so that whichever target would pass above
                        // surfaceLevel (a smaller y) lands exactly on it. The other member's
                        // target is mirrored by the same amount.
                        if (middle + offset < surfaceLevel) {
                            offset = surfaceLevel - middle;
                        } else if (middle - offset < surfaceLevel) {
                            offset = middle - surfaceLevel;
                        }
                        entity.targetY = middle + offset;
                        partner.targetY = middle - offset;
                    }
                    // This is the same spring and 87 percent damping as type 0, on y only, with a
                    // wider clamp of 262144 (4 << 16). The position step divides by 1000 before
                    // multiplying by frameTime.
                    int velY = entity.velY + ((entity.targetY - entity.y) * 5 / 100 << 4) / 1000 * Engine.frameTime;
                    entity.timeAccum += Engine.frameTime;
                    while (entity.timeAccum > 100) {
                        velY = velY * 87 / 100;
                        entity.timeAccum -= 100;
                    }
                    if (velY > 262144) {
                        velY = 262144;
                    } else if (velY < -262144) {
                        velY = -262144;
                    }
                    entity.velY = velY;
                    entity.y += (velY << 4) / 1000 * Engine.frameTime;
                    // Once this member passes surfaceLevel, it is pinned there and its partner is
                    // set to the mirror point 2 * middle - surfaceLevel. Both stop and take their
                    // positions as targets, so the pair's centre stays at middle.
                    if (entity.y < surfaceLevel) {
                        entity.y = surfaceLevel;
                        entity.targetY = entity.y;
                        entity.velY = 0;
                        partner.y = (middle << 1) - surfaceLevel;
                        partner.targetY = partner.y;
                        partner.velY = 0;
                    }
                    // The sprite is drawn 8 pixels above the entity's y.
                    Sprite.setPosition(entity.sprite, entity.x >> 16, (entity.y >> 16) - 8);

                } else if (entity.type == 4) {
                    // Type 4 entities are checked against the side bounds, then either follow the
                    // holder or stand at their own position.
                    if (entity.x + entity.right > Body.maxX || entity.x + entity.left < Body.minX) {
                        handleOutOfBounds(entity);
                    }
                    if (entity.held) {
                        updateHeld(entity);
                    } else {
                        entity.heldTime = 0;
                        if (entity.sprite != null) {
                            Sprite.setPosition(entity.sprite, entity.x >> 16, entity.y >> 16);
                        }
                    }
                    if (!entity.held) {
                        // A free type 4 turns by 92160 * frameTime / period, which is one full
                        // 92160 turn every period milliseconds.
                        entity.angle += 92160 * Engine.frameTime / entity.period;
                    }
                    // held is cleared each frame, so the entity counts as held only if it is set
                    // again before the next call.
                    entity.held = false;
                    // An entity with a single body and an anchor is refreshed every frame while
                    // active.
                    if (entity.bodyCount == 1 && entity.anchor != null) {
                        refreshEntity(index, false);
                    }

                } else if (entity.type == 16) {
                    if (entity.x + entity.right > Body.maxX || entity.x + entity.left < Body.minX) {
                        handleOutOfBounds(entity);
                    }
                    // Type 16 entities orbit a centre point unless they are held.
                    if (entity.held) {
                        updateHeld(entity);
                    } else {
                        entity.heldTime = 0;
                        // Directions 0 and 2 advance both angles by one turn per period, direction
                        // 1 reverses them, and any other value leaves them unchanged.
                        switch (entity.direction) {
                            case 2:
                            case 0:
                                entity.orbitAngle += Engine.frameTime * 92160 / entity.period;
                                entity.angle += Engine.frameTime * 92160 / entity.period;
                                break;
                            case 1:
                                entity.orbitAngle -= Engine.frameTime * 92160 / entity.period;
                                entity.angle -= Engine.frameTime * 92160 / entity.period;
                                break;
                        }
                        // Adding a full turn before the modulo keeps a single negative step in the
                        // range 0 to 92159.
                        entity.orbitAngle = (entity.orbitAngle + 92160) % 92160;
                        entity.angle = (entity.angle + 92160) % 92160;
                        // The centre is reduced to pixels for orbitX and orbitY, and the result is
                        // shifted back into 16.16.
                        entity.x = orbitX(entity.centerX >> 16, entity.orbitRadius, entity.orbitAngle) << 16;
                        entity.y = orbitY(entity.centerY >> 16, entity.orbitRadius, entity.orbitAngle) << 16;
                        Sprite.setPosition(entity.sprite, entity.x >> 16, entity.y >> 16);
                    }
                    entity.held = false;

                } else if (entity.type == 15) {
                    // Type 15 entities only track their holding state, resetting heldTime when
                    // they are not held.
                    if (entity.held) {
                        updateHeld(entity);
                    } else {
                        entity.heldTime = 0;
                    }
                    entity.held = false;

                } else if (entity.type == 8) {
                    // Type 8 entities turn by angularVel per second. If isRotationBlocked rejects
                    // this frame's turn, the spin is zeroed and the angle stays put.
                    int turn = entity.angularVel * Engine.frameTime / 1000;
                    if (isRotationBlocked(index, turn)) {
                        entity.angularVel = 0;
                    } else {
                        entity.angle += turn;
                    }
                    entity.timeAccum += Engine.frameTime;
                    // The spin keeps 95 percent per 100 ms slice.
                    while (entity.timeAccum > 100) {
                        entity.angularVel = entity.angularVel * 95 / 100;
                        entity.timeAccum -= 100;
                    }
                    if (entity.bodyCount == 1) {
                        refreshEntity(index, false);
                    }

                } else if (entity.type == 6) {
                    // Type 6 entities drift only while they have bodies, which updateDrift needs
                    // for its average.
                    if (entity.bodyCount > 0) {
                        updateDrift(index);
                    }

                } else if (entity.type == 9) {
                    // Type 9 entities swing like a pendulum, updated in 100 ms slices. A slice
                    // where the angle normalizes to 0 and the spin is under Engine.toAngle(1)
                    // snaps both to rest.
                    entity.timeAccum += Engine.frameTime;
                    while (entity.timeAccum > 100) {
                        if (Engine.normalizeAngle(entity.angle) == 0 && Engine.abs(entity.angularVel) < Engine.toAngle(1)) {
                            entity.angle = 0;
                            entity.angularVel = 0;
                        }
                        // Pull back towards the rest angle
                        if (entity.angle < Engine.toAngle(180)) {
                            // Below Engine.toAngle(180), half the angle is subtracted from the
                            // spin. Otherwise half the remaining distance to a full turn is added,
                            // and 3 percent is then removed. Example: angle 9216 and spin 0 gives
                            // (0 - 4608) * 97 / 100 = -4469.
                            entity.angularVel = (entity.angularVel - (entity.angle >> 1)) * 97 / 100;
                        } else {
                            entity.angularVel = (entity.angularVel + (92160 - entity.angle >> 1)) * 97 / 100;
                        }
                        entity.timeAccum -= 100;
                    }
                    int turn = entity.angularVel * Engine.frameTime / 1000;
                    entity.angle += turn;
                    // Dividing by 360 maps the 0 to 92159 angle range onto table indices 0 to 255
                    // for Engine.sin and Engine.cos.
                    int angleIndex = entity.angle / 360;
                    int offsetX = -Engine.sin(angleIndex) * entity.length;
                    int offsetY = Engine.cos(angleIndex) * entity.length;
                    // The tip is placed length along the angle from the sprite's pixel position,
                    // with the sum passed to moveEntityTo in 16.16.
                    moveEntityTo(index, (entity.sprite.x << 16) + (offsetX << 8), (entity.sprite.y << 16) + (offsetY << 8));

                } else if (entity.type == 11) {
                    // Type 11 entities are handled by updateProjectile.
                    updateProjectile(index);

                } else if (isFloatingType(entity.type)) {
                    // Floating types spin freely, and the spin keeps 80 percent per 100 ms slice.
                    int turn = entity.angularVel * Engine.frameTime / 1000;
                    entity.angle += turn;
                    entity.timeAccum += Engine.frameTime;
                    while (entity.timeAccum > 100) {
                        entity.angularVel = entity.angularVel * 80 / 100;
                        entity.timeAccum -= 100;
                    }
                    int oldVelX = entity.velX;
                    int oldVelY = entity.velY;
                    if (entity.velX != 0 || entity.velY != 0) {
                        // Drag decelerates by dragX * 60 and dragY * 60 per second. It opposes the
                        // motion only while each drag shares the sign of its velocity, which is
                        // why every bounce below flips both.
                        int accelX = -entity.dragX * 60;
                        int accelY = -entity.dragY * 60;
                        int nextVelX = entity.velX + accelX * Engine.frameTime / 1000;
                        int nextVelY = entity.velY + accelY * Engine.frameTime / 1000;
                        // Drag stops the motion instead of reversing it
                        if (entity.velX != 0 && Engine.sameSign(nextVelX, entity.velX)) {
                            entity.velX = nextVelX;
                        } else {
                            entity.velX = 0;
                        }
                        if (entity.velY != 0 && Engine.sameSign(nextVelY, entity.velY)) {
                            entity.velY = nextVelY;
                        } else {
                            entity.velY = 0;
                        }
                    }
                    // The position advances with the velocity from the start of the frame, so this
                    // frame's drag takes effect from the next frame.
                    entity.x += oldVelX * Engine.frameTime / 1000;
                    entity.y += oldVelY * Engine.frameTime / 1000;
                    // At a side edge, or above topBound (given in pixels and shifted into 16.16),
                    // an entity still moving outward reverses its velocity and drag on that axis.
                    // The bottom edge has no check.
                    if (entity.x + entity.right > Body.maxX && entity.velX > 0) {
                        entity.velX = -entity.velX;
                        entity.dragX = -entity.dragX;
                    }
                    if (entity.x + entity.left < Body.minX && entity.velX < 0) {
                        entity.velX = -entity.velX;
                        entity.dragX = -entity.dragX;
                    }
                    if (entity.y + entity.top < topBound << 16 && entity.velY < 0) {
                        entity.velY = -entity.velY;
                        entity.dragY = -entity.dragY;
                    }
                    Sprite.setPosition(entity.sprite, entity.x >> 16, entity.y >> 16);
                    // A single body with an anchor triggers a refresh every frame.
                    if (entity.bodyCount == 1 && entity.anchor != null) {
                        refreshEntity(index, false);
                    }

                } else if (entity.type == 18) {
                    // Type 18 entities use the same drag and bounce motion as the floating types
                    // without rotation, followed by updateSpecial.
                    int oldVelX = entity.velX;
                    int oldVelY = entity.velY;
                    if (entity.velX != 0 || entity.velY != 0) {
                        int accelX = -entity.dragX * 60;
                        int accelY = -entity.dragY * 60;
                        int nextVelX = entity.velX + accelX * Engine.frameTime / 1000;
                        int nextVelY = entity.velY + accelY * Engine.frameTime / 1000;
                        if (entity.velX != 0 && Engine.sameSign(nextVelX, entity.velX)) {
                            entity.velX = nextVelX;
                        } else {
                            entity.velX = 0;
                        }
                        if (entity.velY != 0 && Engine.sameSign(nextVelY, entity.velY)) {
                            entity.velY = nextVelY;
                        } else {
                            entity.velY = 0;
                        }
                    }
                    entity.x += oldVelX * Engine.frameTime / 1000;
                    entity.y += oldVelY * Engine.frameTime / 1000;
                    if (entity.x + entity.right > Body.maxX && entity.velX > 0) {
                        entity.velX = -entity.velX;
                        entity.dragX = -entity.dragX;
                    }
                    if (entity.x + entity.left < Body.minX && entity.velX < 0) {
                        entity.velX = -entity.velX;
                        entity.dragX = -entity.dragX;
                    }
                    if (entity.y + entity.top < topBound << 16 && entity.velY < 0) {
                        entity.velY = -entity.velY;
                        entity.dragY = -entity.dragY;
                    }
                    Sprite.setPosition(entity.sprite, entity.x >> 16, entity.y >> 16);
                    updateSpecial(entity);
                }

                // Adding one full turn before the modulo keeps angles from -92160 up non-negative.
                // The cached sine and cosine use the same index of angle / 360.
                entity.angle = (entity.angle + 92160) % 92160;
                entity.sinAngle = Engine.sin(entity.angle / 360);
                entity.cosAngle = Engine.cos(entity.angle / 360);
            }
            // This runs for inactive slots too: any entity with no bodies is refreshed with true
            // every frame.
            if (entity.bodyCount == 0) {
                refreshEntity(index, true);
            }
            // These previous values feed next frame's body-count delta and step-change test for
            // type 0.
            entity.prevBodyCount = entity.bodyCount;
            entity.prevStep = entity.step;
        }
    }

    /**
     * Finds touching entities and their bodies and does nothing when paused or when fewer than two
     * entities count as active. Contact bits are: 1 for expanded boxes overlapping (mirrored and
     * also set on both diagonal cells), 2 and 4 for one entity's anchor point falling inside the
     * other's box. The pass can end early after a detonation or a special-kind contact. Otherwise
     * a same-kind match scores its chain at the end.
     */
    public static final void checkCollisions() {
        if (isPaused()) {
            return;
        }
        if (countActive(true) < 2) {
            return;
        }
        // The whole entityCount-square matrix is cleared, so marks never carry over between
        // frames.
        for (int row = 0; row < entityCount; row++) {
            for (int col = 0; col < entityCount; col++) {
                contacts[row][col] = 0;
            }
        }
        int first = entityCount;
        int marginX = 524288;
        int marginY = 524288;
        int hits = 0;
        // Broad phase: mark pairs of entities whose bounds come close
        while (--first > 0) {
            Entity entity = entities[first];
            if (entity.bodyCount > 0) {
                int second = first;
                if (isStackType(entity.type)) {
                    // The margins start at 8 pixels. marginY rises to 16 pixels (1048576) once a
                    // stack type is involved and is not lowered again within this call.
                    marginY = 1048576;
                }
                int left = entity.left + entity.x - marginX;
                int right = entity.right + entity.x + marginX;
                int top = entity.top + entity.y - marginY;
                int bottom = entity.bottom + entity.y + marginY;
                while (--second >= 0) {
                    Entity other = entities[second];
                    if (other.bodyCount > 0 && contacts[first][second] == 0) {
                        if (isStackType(other.type) && !isStackType(entity.type)) {
                            marginY = 1048576;
                        }
                        int otherLeft = other.left + other.x - marginX;
                        int otherRight = other.right + other.x + marginX;
                        int otherTop = other.top + other.y - marginY;
                        int otherBottom = other.bottom + other.y + marginY;
                        // A diagonal cell marked nonzero tells the narrow phase that the entity
                        // has at least one candidate pair.
                        if (rectsOverlap(left, right, top, bottom, otherLeft, otherRight, otherTop, otherBottom)) {
                            contacts[first][second] |= 1;
                            contacts[first][first] |= 1;
                            contacts[second][first] |= 1;
                            contacts[second][second] |= 1;
                            hits++;
                        }
                        if (entity.type == 0) {
                            // k = -1 tests the entity's own point. The other values test the extra
                            // sprite positions, 16 pixels per offset unit. A zero-size rectangle
                            // makes rectsOverlap a point-in-box test, and the first hit ends the
                            // scan.
                            for (int k = entity.extraCount - 1; k >= -1; k--) {
                                int offset = k == -1 ? 0 : entity.extraOffsets[k] * 1048576;
                                if (rectsOverlap(entity.x + offset, entity.x + offset, entity.y, entity.y, otherLeft, otherRight, otherTop, otherBottom)) {
                                    contacts[second][first] |= 2;
                                    contacts[second][second] |= 2;
                                    hits++;
                                    break;
                                }
                            }
                        }
                        if (other.type == 0) {
                            for (int k = other.extraCount - 1; k >= -1; k--) {
                                int offset = k == -1 ? 0 : other.extraOffsets[k] * 1048576;
                                if (rectsOverlap(other.x + offset, other.x + offset, other.y, other.y, left, right, top, bottom)) {
                                    contacts[first][second] |= 2;
                                    contacts[first][first] |= 2;
                                    contacts[second][first] |= 4;
                                    contacts[second][second] |= 4;
                                    hits++;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no marks at all, the narrow phase is skipped.
        if (hits <= 0) {
            return;
        }
        int outer = entityCount;
        int matched = 0;
        Body matchA = null;
        Body matchB = null;
        // Narrow phase: test the bodies of every marked pair
        while (--outer > 0) {
            Entity entity = entities[outer];
            // Only entities flagged on the diagonal are tested. Their boxes here are unexpanded: 8
            // pixels either side of x, and from 8 pixels above y down to y.
            if (entity.bodyCount > 0 && contacts[outer][outer] != 0) {
                int left = entity.x - 524288;
                int top = entity.y - 524288;
                int right = entity.x + 524288;
                int bottom = entity.y;
                int inner = outer;
                while (--inner >= 0) {
                    Entity other = entities[inner];
                    byte forward = contacts[outer][inner];
                    byte backward = contacts[inner][outer];
                    if (other.bodyCount > 0 && forward != 0) {
                        int touchesEntity = (forward & 4) > 0 ? 1 : 0;
                        // touchesOther reads bit 4 from the mirrored cell, which the broad phase
                        // sets when the other entity's anchor point lies in this entity's box.
                        int touchesOther = (backward & 4) > 0 ? 1 : 0;
                        int overlaps = (forward & 1) > 0 ? 1 : 0;
                        // handled allows at most one contact response per pair, however many
                        // bodies touch.
                        int handled = 0;
                        Body[] ownBodies = entity.bodies;
                        Body[] otherBodies = other.bodies;
                        int otherLeft = other.x - 524288;
                        int otherTop = other.y - 524288;
                        int otherRight = other.x + 524288;
                        int otherBottom = other.y;
                        // Both body loops also stop once matched is set. After the first match, no
                        // further bodies are tested anywhere in this call.
                        for (int ownIndex = entity.bodyCount - 1; ownIndex >= 0 && matched == 0; ownIndex--) {
                            Body body = ownBodies[ownIndex];
                            if (touchesOther != 0 && handled == 0) {
                                for (int k = other.extraCount - 1; k >= -1; k--) {
                                    int offset = k == -1 ? 0 : other.extraOffsets[k] * 1048576;
                                    // A body of this entity inside the other's box, or inside a
                                    // box shifted to one of its extra sprites, is flagged 0x200000
                                    // and reported with its offset from that point.
                                    if (body.x >= otherLeft + offset && body.x <= otherRight + offset && body.y >= otherTop && body.y <= otherBottom) {
                                        body.flags |= 0x200000;
                                        handled = 1;
                                        lastContactA = outer;
                                        lastContactB = inner;
                                        onContact(outer, inner, other.x + offset - body.x, other.y - body.y);
                                        break;
                                    }
                                }
                            }
                            for (int otherIndex = other.bodyCount - 1; otherIndex >= 0 && matched == 0; otherIndex--) {
                                Body otherBody = otherBodies[otherIndex];
                                if (touchesEntity != 0 && handled == 0) {
                                    for (int k = entity.extraCount - 1; k >= -1; k--) {
                                        int offset = k == -1 ? 0 : entity.extraOffsets[k] * 1048576;
                                        if (otherBody.x >= left + offset && otherBody.x <= right + offset && otherBody.y >= top && otherBody.y <= bottom) {
                                            otherBody.flags |= 0x200000;
                                            handled = 1;
                                            lastContactA = outer;
                                            lastContactB = inner;
                                            onContact(outer, inner, otherBody.x - (entity.x + offset), otherBody.y - entity.y);
                                            break;
                                        }
                                    }
                                }
                                // A resting-stack case applies when the boxes overlap and neither
                                // entity moves vertically. It requires a stack-type body above a
                                // non-stack one, or two stack types with either one already
                                // stacked. The bodies must also be within 5570560 by
                                // Body.distance, 17 pixels apart horizontally (1114112) and 68
                                // pixels vertically (4456448). This case only sets the stacked
                                // flags and reports no contact.
                                if (overlaps != 0 && (isStackType(entity.type) && !isStackType(other.type) && body.y < otherBody.y
                                        || !isStackType(entity.type) && isStackType(other.type) && otherBody.y < body.y
                                        || isStackType(entity.type) && isStackType(other.type) && (entity.stacked || other.stacked)) && entity.velY == 0
                                        && other.velY == 0 && Body.distance(body, otherBody) < 5570560 && otherBody.x >= body.x - 1114112
                                        && otherBody.x <= body.x + 1114112 && otherBody.y >= body.y - 4456448
                                        && otherBody.y <= body.y + 4456448) {
                                    if (handled == 0) {
                                        handled = 1;
                                        if (isStackType(entity.type)) {
                                            entity.stacked = true;
                                        }
                                        if (isStackType(other.type)) {
                                            other.stacked = true;
                                        }
                                    }
                                } else if (overlaps != 0 && Body.distance(body, otherBody) < 1392640 && otherBody.x >= body.x - 1114112
                                        && otherBody.x <= body.x + 1114112 && otherBody.y >= body.y - 1114112
                                        && otherBody.y <= body.y + 1114112) {
                                    // A tight hit, closer than 1392640 and within 17 pixels on
                                    // both axes, flags both bodies 0x200000 every time. The
                                    // responses below run only for the first such hit per pair.
                                    body.flags |= 0x200000;
                                    otherBody.flags |= 0x200000;
                                    if (handled == 0) {
                                        handled = 1;
                                        if (entity.type == 18 && entity.charge > 0) {
                                            // A charged type 18 on either side detonates with the
                                            // other's body and ends the whole collision pass at
                                            // once.
                                            detonate(outer, inner, otherBody);
                                            return;
                                        }
                                        if (other.type == 18 && other.charge > 0) {
                                            detonate(inner, outer, body);
                                            return;
                                        }
                                        if (isStackType(entity.type)) {
                                            entity.stacked = false;
                                        }
                                        if (isStackType(other.type)) {
                                            other.stacked = false;
                                        }
                                        lastContactA = outer;
                                        lastContactB = inner;
                                        onContact(outer, inner, otherBody.x - body.x, otherBody.y - body.y);
                                    }
                                    // The root is the parent body when one exists, so kinds and
                                    // owners are compared at group level.
                                    Body ownRoot = body.parent != null ? body.parent : body;
                                    Body otherRoot = otherBody.parent != null ? otherBody.parent : otherBody;
                                    // Only the first matchable same-kind pair is kept for chain
                                    // scoring.
                                    if (matched == 0 && ownRoot.isMatchable() && ownRoot.kind == otherRoot.kind) {
                                        matchA = body;
                                        matchB = otherBody;
                                        matched = 1;
                                    } else {
                                        // When either root is of kind 7, 8 or 9, marks are
                                        // cleared, both roots are set to state 0 and each owner
                                        // gains 3. The pass then ends.
                                        if (ownRoot.kind == 7 || ownRoot.kind == 9 || ownRoot.kind == 8) {
                                            Body.clearMarks();
                                            Body.setState(ownRoot, 0, true);
                                            Body.setState(otherRoot, 0, true);
                                            addScore(ownRoot.ownerIndex, 3);
                                            addScore(otherRoot.ownerIndex, 3);
                                            return;
                                        }
                                        if (otherRoot.kind == 7 || otherRoot.kind == 9 || otherRoot.kind == 8) {
                                            Body.clearMarks();
                                            Body.setState(otherRoot, 0, true);
                                            Body.setState(ownRoot, 0, true);
                                            addScore(ownRoot.ownerIndex, 3);
                                            addScore(otherRoot.ownerIndex, 3);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Marks are cleared before counting, then both chains are summed. A total of 3 or more
        // shows a combo and gives each owner chain - 2. Example: chains of 2 and 2 give 4, so 2
        // points each.
        if (matched != 0) {
            Body.clearMarks();
            int chain = countChain(matchA, 1) + countChain(matchB, 1);
            if (chain >= 3) {
                Body.showCombo(chain);
                addScore(matchA.ownerIndex, chain - 2);
                addScore(matchB.ownerIndex, chain - 2);
            }
        }
    }

    /**
     * Reads entry levelIndex from the current world's archive and resets readPos, since each
     * parser advances it. It parses the header first, then bodies in mode 0 or mode data in mode
     * 3. Any exception is caught and discarded, so a failed read leaves whatever was already
     * parsed.
     */
    public static void loadConfig() {
        byte[] data;
        try {
            Engine.openArchive(levelPath(worldIndex));
            data = Engine.readEntry(levelIndex);
            Engine.closeArchive();
            readPos = 0;
            parseLevelHeader(data);
            switch (gameMode) {
                default:
                    break;

                case 0:
                    Body.parseData(data);
                    break;

                case 3:
                    parseModeData(data);
                    break;
            }
        } catch (Exception exception) {
        }
    }

    public static final void updateTrail() {
        // Key 42 selects aim mode 0 and key 43 selects mode 1. Either one marks the settings as
        // changed.
        if (isKeyPressed(42)) {
            aimMode = 0;
            settingsChanged = true;
        }
        if (isKeyPressed(43)) {
            aimMode = 1;
            settingsChanged = true;
        }
        // The aim uses the integer part of aimRaw plus 512.
        aimAngle = (aimRaw >> 16) + 512;
        if (trailLength != powerLevel) {
            // trailLength follows powerLevel but never exceeds 7.
            trailLength = powerLevel < 7 ? powerLevel : 7;
        }
        int dirX = sinFixed(aimAngle);
        int dirY = cosFixed(aimAngle);
        // Mode 1 allows up to 10 points and reaches 50 percent of trailScale, while mode 0 allows
        // 7 points and 40 percent.
        int maxPoints = aimMode == 1 ? 10 : 7;
        int reachPercent = aimMode == 1 ? 50 : 40;
        // Example: a trailScale of 200 in mode 0 ends the trail 80 above launchY.
        int minY = launchY - (reachPercent * trailScale) / 100;
        // The phase cycles every 312 ms and shifts the first point by 0 to 14 extra direction
        // units, so the dots appear to march outward. Example: trailPhase 156 gives 15 * 156 / 312
        // = 7.
        int phaseOffset = 15 * trailPhase / 312;
        trailPhase += Engine.frameTime;
        if (trailPhase >= 312) {
            trailPhase %= 312;
        }
        int startY;
        // While altLaunchActive is positive, the trail starts from altLaunchY instead of launchY.
        if (altLaunchActive > 0) {
            startY = altLaunchY;
        } else {
            startY = launchY;
        }

        // The first point is 30 plus the phase offset along the direction, starting 20 above
        // startY.
        int pointX = (launchX << 16) + ((30 + phaseOffset) * dirX);
        int pointY = (startY - 20 << 16) + ((30 + phaseOffset) * dirY);
        int stepX = 15 * dirX;
        int stepY = 15 * dirY;
        boolean stopped = false;
        for (int k = 0; k < 10; k += 1) {
            if ((!stopped) && (trailEnabled)) {
                // Reflect the trail off the side walls
                if (pointX < Body.minX) {
                    // A point past a wall is mirrored back across it, and the step flips so later
                    // points continue away from it. Example: 3 units left of minX becomes 3 units
                    // right of it.
                    pointX += 2 * (Body.minX - pointX);
                    stepX = -stepX;
                } else if (pointX > Body.maxX) {
                    pointX -= 2 * (pointX - Body.maxX);
                    stepX = -stepX;
                }
                // The trail stops at the first occupied cell, obstacle, point limit or point above
                // minY. Every later slot is then hidden, as are all 10 slots when trailEnabled is
                // off.
                stopped = (Body.isOccupied(pointX, pointY, 16)) || (hitsObstacle(pointX, pointY)) || (k >= maxPoints) || (pointY >> 16 < minY);
                if (!stopped) {
                    trailPoints[k][0] = ((short) (pointX >> 16));
                    trailPoints[k][1] = ((short) (pointY >> 16));
                    trailVisible[k] = true;
                    pointX += stepX;
                    pointY += stepY;
                    continue;
                }
            }
            trailVisible[k] = false;
        }
    }

    /**
     * Steps one carrier through its states: 1 flies to the target body, 2 hovers on it, 3 carries
     * it to the host's slot, 4 pauses briefly, and 5 flies off screen. In states 1, 3 and 5,
     * position = dest - (dest - start) * factor >> 16, so a factor of 65536 sits at the start and
     * 0 sits at the destination. Each call positions both sprites, counts the timer down and
     * switches state on expiry.
     */
    public static final void updateAnimation(int i) {
        if (carrierState[i] == 0) {
            return;
        }
        int remaining = 0;
        switch (carrierState[i]) {
        case 1:
            // The destination is recomputed each frame from the target's grid cell, so the carrier
            // follows a moving target. The flight is cancelled if the target has no owner or is
            // being released.
            if (carrierTarget[i].ownerIndex >= 0 && carrierTarget[i].releaseTime < 0) {
                Body.computePosition(carrierTarget[i].ownerIndex, carrierTarget[i].col, carrierTarget[i].row, true);
                carrierDestX[i] = Body.outX >> 16;
                carrierDestY[i] = Body.outY >> 16;
                remaining = carrierTimer[i];
            } else {
                cancelCarrier(i, false);
            }
            // The sinFixed argument runs from 0 to 256 as remaining falls from the full duration
            // to 0.
            int approach = 65536 - sinFixed(256 - ((remaining << 8) / carrierDuration[i]));
            carrierX[i] = carrierDestX[i] - (((carrierDestX[i] - carrierStartX[i]) * approach) >> 16);
            carrierY[i] = carrierDestY[i] - (((carrierDestY[i] - carrierStartY[i]) * approach) >> 16);
            break;
        case 2:
            // The carrier stays on the target's screen position. It is cancelled if the target is
            // lost, released, or flagged 0x10000 or 0x2000000.
            if (carrierTarget[i].ownerIndex >= 0 && carrierTarget[i].releaseTime < 0 && (carrierTarget[i].flags & 0x10000) == 0
                    && (carrierTarget[i].flags & 0x2000000) == 0) {
                carrierDestX[i] = carrierTarget[i].screenX;
                carrierDestY[i] = carrierTarget[i].screenY;
                carrierX[i] = carrierTarget[i].screenX;
                carrierY[i] = carrierTarget[i].screenY;
                break;
            }
            cancelCarrier(i, false);
            break;
        case 3:
            // The destination is the host's cell shifted by the slot offsets. The carry is
            // cancelled if the host is lost, the slot is already filled, or the carrier is forced.
            if (carrierHost[i].ownerIndex >= 0 && carrierHost[i].releaseTime < 0 && carrierHost[i].slots[carrierSlot[i]] == null && !carrierForced[i]) {
                Body.computePosition(carrierHost[i].ownerIndex, carrierHost[i].col + Body.slotOffsetX(carrierSlot[i]), carrierHost[i].row + Body.slotOffsetY(carrierSlot[i]), true);
                carrierDestX[i] = Body.outX >> 16;
                carrierDestY[i] = Body.outY >> 16;
                remaining = carrierTimer[i];
            } else {
                cancelCarrier(i, false);
            }
            int descent = 65536 - sinFixed(256 - ((remaining << 8) / carrierDuration[i]));
            carrierX[i] = carrierDestX[i] - (((carrierDestX[i] - carrierStartX[i]) * descent) >> 16);
            carrierY[i] = carrierDestY[i] - (((carrierDestY[i] - carrierStartY[i]) * descent) >> 16);
            break;
        case 5:
            // This uses elapsed rather than remaining time, so the argument runs from 256 down to
            // 0, the reverse of states 1 and 3.
            int departure = 65536 - sinFixed(256 - (((carrierDuration[i] - carrierTimer[i]) << 8) / carrierDuration[i]));
            carrierX[i] = carrierDestX[i] - (((carrierDestX[i] - carrierStartX[i]) * departure) >> 16);
            carrierY[i] = carrierDestY[i] - (((carrierDestY[i] - carrierStartY[i]) * departure) >> 16);
            break;
        default:
            break;
        }
        Sprite.setPosition(carrierSprites[i], carrierX[i], carrierY[i]);
        Sprite.setPosition(cargoSprites[i], carrierX[i], carrierY[i]);
        // The timer counts down in every state, including hovering.
        carrierTimer[i] -= Engine.frameTime;
        if (carrierTimer[i] <= 0) {
            switch (carrierState[i]) {
            case 1:
                carrierState[i] = 2;
                // The hover time comes from readParam(63, 20 + difficulty, 5). Forced carriers get
                // 0, so their hover ends on the next call.
                carrierTimer[i] = carrierDuration[i] = readParam(63, 20 + difficulty, 5);
                if (carrierForced[i]) {
                    carrierTimer[i] = 0;
                    carrierDuration[i] = 0;
                }
                int hoverAnimation = carrierFromLeft[i] ? 7 : 8;
                Sprite.setAnimation(carrierSprites[i], hoverAnimation, 30);
                int hoverFrame = carrierFromLeft[i] ? 9 : 10;
                Sprite.setFrame(carrierSprites[i], hoverFrame);
                return;

            case 2:
                short chance = readParam(63, 23 + difficulty, 5);
                // The pickup chance comes from readParam(63, 23 + difficulty, 5). A roll at or
                // above it counts as a miss.
                boolean missed = Engine.random(0, 100) >= chance;
                // A forced carrier with a carriable target detaches and flags the target and sets
                // up the carry sprites. It then refreshes every entity's links and calls
                // cancelCarrier.
                if (carrierForced[i] && isCarriableType(carrierTarget[i].kind)) {
                    carrierState[i] = 3;
                    detachBody(carrierTarget[i]);
                    carrierTarget[i].flags |= 0x10000;
                    carrierStartX[i] = Sprite.getX(carrierSprites[i]);
                    carrierStartY[i] = Sprite.getY(carrierSprites[i]);
                    carrierDuration[i] = 1;
                    int carryAnimation = carrierFromLeft[i] ? 1 : 0;
                    Sprite.setAnimation(carrierSprites[i], carryAnimation, 20);
                    Sprite.setPosition(carrierSprites[i], carrierStartX[i], carrierStartY[i]);
                    Sprite.setVisible(carrierSprites[i], true);
                    Sprite.setAnimation(cargoSprites[i], cargoType[i], 20);
                    Sprite.setPosition(cargoSprites[i], carrierStartX[i], carrierStartY[i]);
                    Sprite.setVisible(cargoSprites[i], true);
                    for (int k = 0; k < entityCount; k++) {
                        if (entities[k] != null) {
                            // Links are rebuilt for every live entity because a body has just been
                            // detached.
                            updateEntityLinks(k, false);
                        }
                    }
                    cancelCarrier(i, false);
                    return;
                }
                // A successful pickup flies to the host. Its time is the Manhattan distance * 1000
                // / 16 / 12 ms, with a minimum of 750. Example: a distance of 120 + 72 = 192 gives
                // 1000 ms.
                if (!missed && canCarry(i) && !isBlocked(carrierTarget[i])) {
                    carrierState[i] = 3;
                    detachBody(carrierTarget[i]);
                    carrierTarget[i].flags |= 0x10000;
                    carrierStartX[i] = Sprite.getX(carrierSprites[i]);
                    carrierStartY[i] = Sprite.getY(carrierSprites[i]);
                    carrierFromLeft[i] = carrierStartX[i] <= carrierHost[i].screenX;
                    int hostX = carrierHost[i].screenX;
                    int hostY = carrierHost[i].screenY;
                    carrierTimer[i] = carrierDuration[i] = ((carrierStartX[i] - hostX < 0 ? -(carrierStartX[i] - hostX) : carrierStartX[i] - hostX)
                            + (carrierStartY[i] - hostY < 0 ? -(carrierStartY[i] - hostY) : carrierStartY[i] - hostY)) * 1000 / 16 / 12;
                    if (carrierDuration[i] < 750) {
                        carrierDuration[i] = carrierTimer[i] = 750;
                    }
                    int carryAnimation = carrierFromLeft[i] ? 1 : 0;
                    Sprite.setAnimation(carrierSprites[i], carryAnimation, 20);
                    Sprite.setPosition(carrierSprites[i], carrierStartX[i], carrierStartY[i]);
                    Sprite.setVisible(carrierSprites[i], true);
                    Sprite.setAnimation(cargoSprites[i], cargoType[i], 20);
                    Sprite.setPosition(cargoSprites[i], carrierStartX[i], carrierStartY[i]);
                    Sprite.setVisible(cargoSprites[i], true);
                    for (int k = 0; k < entityCount; k++) {
                        if (entities[k] != null) {
                            updateEntityLinks(k, false);
                        }
                    }
                    return;
                }
                carrierState[i] = 5;
                // When carrierFromLeft is false the carrier leaves to x = -50, otherwise to the
                // screen width plus 50, ending at half the view height. The time uses the same
                // distance formula on x only.
                carrierStartX[i] = !carrierFromLeft[i] ? -50 : Engine.screenWidth() + 50;
                carrierStartY[i] = viewHeight >> 1;
                carrierTimer[i] = (carrierX[i] - carrierStartX[i] < 0 ? -(carrierX[i] - carrierStartX[i]) : carrierX[i] - carrierStartX[i]) * 1000
                        / 16 / 12;
                carrierDuration[i] = carrierTimer[i];
                int leaveAnimation = carrierFromLeft[i] ? 6 : 5;
                Sprite.setAnimation(carrierSprites[i], leaveAnimation, 20);
                return;

            case 3:
                carrierState[i] = 4;
                // State 4 lasts only 6 ms before the drop.
                carrierDuration[i] = carrierTimer[i] = 6;
                return;

            case 4:
                carrierState[i] = 5;
                carrierStartX[i] = !carrierFromLeft[i] ? -50 : Engine.screenWidth() + 50;
                carrierStartY[i] = viewHeight >> 1;
                carrierTimer[i] = carrierDuration[i] = (carrierX[i] - carrierStartX[i] < 0 ? -(carrierX[i] - carrierStartX[i])
                        : carrierX[i] - carrierStartX[i]) * 1000 / 16 / 12;
                // The drop creates a new body of the cargo kind, registers it and attaches it to
                // the host slot. It then hides the cargo sprite and starts the exit flight.
                Body cargo = Body.obtain();
                cargo.kind = cargoType[i];
                registerBody(cargo);
                attachBody(cargo, carrierHost[i], carrierSlot[i]);
                Sprite.setVisible(cargoSprites[i], false);
                int exitAnimation = carrierFromLeft[i] ? 6 : 5;
                Sprite.setAnimation(carrierSprites[i], exitAnimation, 20);
                return;

            case 5:
                finishCarrier(i);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Reads the level tables from two entries of archive "/12", in a fixed order that must match
     * the data layout. readPos is reset before each entry. Any exception is caught and discarded.
     */
    public static void loadTables() {
        byte[] data;
        try {
            Engine.openArchive("/12");
            data = Engine.readEntry(0);
            readPos = 0;
            levelOrder = readShortArray(data);
            levelTableA = readShortArray(data);
            levelTableB = readShortArray(data);
            Body.tableA = readTable(data);
            Body.tableB = readTable(data);
            Body.tableC = readTable(data);
            // This table is read only to move readPos past it, since the next field follows it.
            readTable(data);
            levelTableC = readShortArray(data);
            data = Engine.readEntry(1);
            readPos = 0;
            Engine.closeArchive();
            extraBlock = readBlock(data);
            extraTable = readTable(data);
            // The order read above is replaced by a fixed sequence of 22 entries.
            levelOrder = new short[] {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
		18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };
        } catch (Exception exception) {
        }
    }

    /**
     * Reads a count and then that many byte triples from archive "/31", splitting each triple
     * across three parallel arrays with the same index. Any exception is caught and discarded.
     */
    public static void loadIndex() {
        byte[] data;
        try {
            Engine.openArchive("/31");
            data = Engine.readEntry(0);
            Engine.closeArchive();
            readPos = 0;
            int count = readCount(data);
            tableCol0 = new byte[count];
            tableCol1 = new byte[count];
            tableCol2 = new byte[count];
            for (int k = 0; k < count; k++) {
                tableCol0[k] = readByte(data);
                tableCol1[k] = readByte(data);
                tableCol2[k] = readByte(data);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Builds decoration and overlay sprites from a record list in archive "/10" in two passes over
     * the same bytes. Resource slots 79 to 99 serve these records and are marked in resourceFlags.
     * Unless reuseResources is set, earlier flagged slots are cleared and the flagged ones are
     * reloaded from "/11". The old decoration and overlay sprites are removed first.
     */
    public static void loadLevel(boolean reuseResources, int levelEntry) {
        if (resourceFlags == null) {
            // The flag and scale arrays are allocated once and kept across calls, with scales
            // defaulting to 1.
            resourceFlags = new boolean[107];
            for (int k = 0; k < 107; k++) {
                resourceFlags[k] = false;
            }
        }
        if (resourceScale == null) {
            resourceScale = new int[21];

            for (int k = 0; k < 21; k++) {
                resourceScale[k] = 1;
            }
        }
        if (!reuseResources) {
            for (int k = 0; k < 107; k++) {
                if (resourceFlags[k]) {
                    resources[k] = null;
                    resourceFlags[k] = false;
                }
            }
        }
        Engine.openArchive("/10");
        byte[] data = Engine.readEntry(levelEntry);
        Engine.closeArchive();
        int decorationCount = 0;
        int overlayCount = 0;
        if (decorations != null) {
            for (int k = 0; k < decorations.length; k++) {
                Sprite.remove(decorations[k]);
                decorations[k] = null;
            }
        }
        decorations = null;
        if (overlays != null) {
            for (Sprite overlay : overlays) {
                Sprite.remove(overlay);
            }
        }

        // First pass: count records and flag the resources they need
        readPos = 0;
        while (readPos < data.length) {
            // Every record starts with a kind byte and two shorts. Kinds 1 and 2 carry three more
            // shorts, and other kinds consume only those 5 bytes.
            int kind = data[readPos++] & 0xff;
            readShort(data);
            readShort(data);
            if (kind == 1) {
                short resource = readShort(data);
                readShort(data);
                // The stored scale is a power of two taken from the record, so a value of 2 gives
                // 4.
                int scale = 1 << readShort(data);

                // Resource value 8 (slot 87) is counted but never flagged, so it is not loaded
                // here.
                if (resource + 79 != 87) {
                    resourceFlags[resource + 79] = true;
                    resourceScale[resource] = scale;
                }
                decorationCount++;
            } else if (kind == 2) {
                short resource = readShort(data);
                readShort(data);
                readShort(data);
                if (resource + 79 != 87) {
                    resourceFlags[resource + 79] = true;
                }
                overlayCount++;
            }
        }

        if (!reuseResources) {
            Engine.openArchive("/11");
            for (int k = 0; k < 21; k++) {
                if (resourceFlags[k + 79]) {
                    // Only flagged slots are loaded, each with the scale recorded in the first
                    // pass.
                    resources[k + 79] = loadResource(k, resourceScale[k], true);
                }
            }
            Engine.closeArchive();
        }
        // The arrays are sized by the first pass. Indices advance even when no sprite is made, so
        // entries stay aligned with the records and may be null.
        decorations = new Sprite[decorationCount];
        int decorationIndex = 0;
        overlays = new Sprite[overlayCount];
        int overlayIndex = 0;
        readPos = 0;
        int layer = 0;
        // Second pass: create the sprites
        while (readPos < data.length) {
            int kind = data[readPos++] & 0xff;
            short posX = readShort(data);
            short posY = readShort(data);
            if (kind == 1) {
                short resource = readShort(data);
                short attribute = readShort(data);
                short frame = readShort(data);

                if (resources[resource + 79] != null) {
                    decorations[decorationIndex] = Sprite.create(resources[resource + 79],
frame, posX, posY, attribute, layer + 1, 20, 6);
                }
                decorationIndex++;
            } else if (kind == 2) {
                short resource = readShort(data);
                short attribute = readShort(data);
                short frame = readShort(data);

                if (resources[resource + 79] != null) {
                    overlays[overlayIndex] = Sprite.create(resources[resource + 79],
frame, posX, posY, attribute, layer + 1, 20, 11);
                }
                overlayIndex++;
            }
            // layer counts every record of any kind, so each sprite's layer is its record position
            // plus 1.
            layer++;
        }
    }

    public static final void incrementCounter(int i) {
        // Counts at indices 3 and 4 are read by updateTimers to start the matching bonus.
        pickupCounts[i]++;
    }

    /**
     * Tests a body against the shield's current frame bounds, and only while a power-up other than
     * type 3 is active. The bounds are read into rectBuffer and moved by the shield sprite's
     * position.
     */
    public static final void checkHit(Body body) {
        if ((powerUpType == -1) || (powerUpType == 3)) {
            return;
        }
        shieldSprite.animation.getFrameSet().getBounds(shieldSprite.animation.getFrame(), shieldSprite.animation.getIndex(), 0, rectBuffer);
        rectBuffer[0] += Sprite.getX(shieldSprite);
        rectBuffer[1] += Sprite.getY(shieldSprite);
        if (body.intersects(rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3])) {
            // Bounce the body back off the shield
            body.ownerIndex = -2;
            body.speedX >>= 1;
            body.speedX = -body.speedX;
            body.speedY = 0;
            body.flags |= 0x80000;
        }
    }

    /**
     * Drives the result screen. It counts the shown score up, brings in the stars and labels as
     * phases are reached, runs the tally, handles the menu choice and slides the panel in.
     */
    public static void updateGameState() {
        stageTime += Engine.frameTime;
        if (resultPhase < phaseComplete) {
            // The step makes the full count take about 3.5 seconds, with a floor of 1 per frame.
            // Example: a total of 7000 at 50 ms per frame adds 100.
            int step = (baseScore + bonusScore) * Engine.frameTime / 3500;
            if (step <= 1) {
                step = 1;
            }
            displayedScore += step;
            // A press anywhere on screen skips straight to the final score.
            if (displayedScore >= baseScore + bonusScore || Engine.isPointerDown() && Engine.isPointerIn(0, 0, Engine.screenWidth(), Engine.screenHeight())) {
                finishCount();
                displayedScore = baseScore + bonusScore;
                resultPhase = phaseComplete;
                completeTime = stageTime;
                tickCounter = 0;
            }
            if (Engine.isPointerDown() && Engine.isPointerIn(0, 0, Engine.screenWidth(), Engine.screenHeight())) {
                lastTouchTime = 5000L;
            }
        }
        if (gameMode != 2 && gameMode != 11) {
            int threshold1 = levelParams[13];
            int threshold2 = levelParams[14];
            int threshold3 = levelParams[15];
            // Each star appears once, when the shown score reaches its threshold from
            // levelParams[13] to [15] and the current time exceeds lastTouchTime by 1, 3 or 5
            // seconds.
            if (starSprite1 == null && displayedScore >= threshold1 && System.currentTimeMillis() - lastTouchTime > 1000L) {
                short starX = readParam(16, 21, 2);
                short starY = readParam(16, 21, 3);
                starSprite1 = Sprite.createOverlay(resources[60], 0, starX, starY, 19, 200, 30, 13, 0);
                setItemVisible(16, 24, true);
                playStarSound();
            }
            if (starSprite2 == null && displayedScore >= threshold2 && System.currentTimeMillis() - lastTouchTime > 3000L) {
                short starX = readParam(16, 22, 2);
                short starY = readParam(16, 22, 3);
                starSprite2 = Sprite.createOverlay(resources[60], 0, starX, starY, 19, 200, 30, 13, 0);
                setItemVisible(16, 25, true);
                playStarSound();
            }
            if (starSprite3 == null && displayedScore >= threshold3 && System.currentTimeMillis() - lastTouchTime > 5000L) {
                short starX = readParam(16, 23, 2);
                short starY = readParam(16, 23, 3);
                starSprite3 = Sprite.createOverlay(resources[60], 0, starX, starY, 19, 200, 30, 13, 0);
                setItemVisible(16, 26, true);
                playStarSound();
            }
        }
        int firstThreshold = starThresholds[0];
        int secondThreshold = starThresholds[0] + starThresholds[1];
        // Phases advance in order: phaseFirst at once, phaseSecond at starThresholds[0], and
        // phaseThird at the sum of the first two thresholds.
        if (resultPhase == 0 && displayedScore >= 0) {
            resultPhase = phaseFirst;
        }
        if (resultPhase == phaseFirst && displayedScore >= firstThreshold) {
            resultPhase = phaseSecond;
        }
        if (resultPhase == phaseSecond && displayedScore >= secondThreshold) {
            resultPhase = phaseThird;
        }
        // The bonus phase starts 500 ms after completion, and only when bonusAvailable is set.
        if (resultPhase == phaseComplete && bonusAvailable && stageTime - completeTime > 500L) {
            resultPhase = phaseBonus;
            bonusTime = stageTime;
        }
        // Visibility is captured before the updates below, so each label's sound plays only on the
        // frame it first appears.
        boolean firstShown = isItemVisible(6);
        boolean secondShown = isItemVisible(7);
        boolean thirdShown = isItemVisible(10);
        boolean completeShown = isItemVisible(11);
        // The tally starts 200 ms into the bonus phase, subject to the lastTouchTime check. It
        // hides the five labels and plays sound 53.
        if (resultPhase == phaseBonus && stageTime - bonusTime > 200L && System.currentTimeMillis() - lastTouchTime > 7000L) {
            resultPhase = phaseTally;
            setItemVisible(16, 11, false);
            setItemVisible(16, 7, false);
            setItemVisible(16, 9, false);
            setItemVisible(16, 6, false);
            setItemVisible(16, 10, false);
            playSound(53);
        }
        if (resultPhase == phaseTally) {
            // Progress grows by 92 per call regardless of frame time, so the tally takes 22 calls.
            // tallyScore moves linearly, and a progress of 1000 lands halfway between tallyStart
            // and the score.
            int progress = tallyProgress += 92;
            if (progress < 0) {
                progress = 0;
            } else if (progress > 2000) {
                progress = 2000;
            }
            tallyScore = tallyStart + (displayedScore - tallyStart) * progress / 2000;
            if (progress >= 2000) {
                resultPhase = phaseFinished;
            }
        }
        if (resultPhase >= phaseComplete) {
            int selected = getSelectedItem(16);
            // Item 20 means next level in normal modes and retry in modes 2 and 11. Items 20 and
            // 22 also save progress.
            if (selected == 20) {
                if (gameMode != 2 && gameMode != 11) {
                    nextSelected = true;
                } else {
                    retrySelected = true;
                }
                saveProgress();
            } else if (selected == 21) {
                menuSelected = true;
            } else if (selected == 22) {
                exitSelected = true;
                saveProgress();
            }
            if (retrySelected || nextSelected || menuSelected || exitSelected) {
                // The finale plays only when worldIndex is above 3 and either gameType is 3 or
                // levelIndex is 9. Otherwise the results screen follows. Any star sprites are
                // removed in both cases.
                if ((gameType != 3 && levelIndex != 9) || worldIndex <= 3) {
                    showResults();
                    nextScreen = 30;
                } else {
                    nextScreen = 29;
                    setItemVisible(16, 24, true);
                    setItemVisible(16, 25, true);
                    setItemVisible(16, 26, true);
                    showFinale();
                }
                if (starSprite1 != null) {
                    Sprite.remove(starSprite1);
                    starSprite1 = null;
                }
                if (starSprite2 != null) {
                    Sprite.remove(starSprite2);
                    starSprite2 = null;
                }
                if (starSprite3 != null) {
                    Sprite.remove(starSprite3);
                    starSprite3 = null;
                }
            }
        }
        // Labels are not re-shown during the tally, which hides them.
        if (!firstShown && resultPhase >= phaseFirst && resultPhase != phaseTally) {
            setItemVisible(16, 6, true);
            playSound(21);
        }
        if (!secondShown && resultPhase >= phaseSecond && resultPhase != phaseTally) {
            setItemVisible(16, 7, true);
            setItemVisible(16, 9, true);
            playSound(21);
        }
        // Modes 2 and 11 show neither the third label nor the completion label.
        if (gameMode != 2 && gameMode != 11 && !thirdShown && resultPhase >= phaseThird && resultPhase != phaseTally) {
            setItemVisible(16, 10, true);
            playSound(21);
        }
        if (gameMode != 2 && gameMode != 11 && !completeShown && resultPhase >= phaseComplete && resultPhase != phaseTally) {
            setItemVisible(16, 11, true);
            playSound(21);
        }
        if (resultPhase >= phaseComplete) {
            updateMenu();
            setItemText(16, 33, 11, 0);
            setItemText(16, 34, 17, 0);
            inputLocked = false;
            if (gameType != 3) {
                setItemState(16, 18, 1);
                setItemState(16, 19, 1);
            }
            if (gameMode != 2 && gameMode != 11) {
                setItemState(16, 20, 1);
            }
        }
        layoutScreen(16);
        resources[60].getFrameRect(0, 7, rectBuffer, 0);
        int panelHeight = rectBuffer[1] + rectBuffer[3];
        // Slide the panel layers in until the panel is fully shown
        if (panelOffset < panelHeight) {
            int shift = panelHeight * Engine.frameTime / 1000;
            panelOffset += shift;
            Sprite.scrollLayer(5, -shift);
            Sprite.scrollLayer(12, -shift);
        }
    }

    /**
     * Runs the stage timer for stage types 3 and 4 and starts bonuses from pickup counts. It also
     * spawns drops during bonus 4 and updates bonus 3.
     */
    public static final void updateTimers() {
        if (stageType == 3 || stageType == 4) {
            if ((powerUpType != -1) || (gameMode == 2) || (gameMode == 11)) {
                // The limit is 5 seconds with a power-up, 10 seconds in stage type 3 with a
                // power-up, and 20 seconds otherwise in modes 2 and 11.
                int limit = powerUpType != -1 ? 5000 : 20000;
                if ((stageType == 3) && powerUpType != -1) {
                    limit = 10000;
                }
                // 200000 marks an expired timer, so the message and shutdown happen only once and
                // later calls return here.
                if (stageTimer >= 200000) {
                    return;
                }
                if (stageTimer < limit) {
                    stageTimer += Engine.frameTime;
                }
                if ((stageTimer >= limit) && (stageTimer < limit + 5000)) {
                    showMessage(643);
                    if (bonus3Active) {
                        bonus3Active = false;
                    }
                    if (bonus4Active) {
                        bonus4Active = false;
                    }
                    // Ending the timer also switches off both bonuses before returning.
                    stageTimer = 200000;
                    return;
                }
            }
        }
        // Only one bonus can start per call, and only while isBusy is false. Stage type 3 uses
        // pickup index 3 and stage type 4 uses index 4.
        if ((stageType == 3) && (pickupCounts[3] > 0) && (!isBusy())) {
            bonusFlags[3] = 1;
            bonus3Active = true;
            startEffect(75, 0);
            Sprite.showPopup(681, 3, 0, 120, 130, 1, true, 50);
            activateBonus(3);
            setSpawnRate(2);
            setSpeedLevel(2);
            bonusTimer = 0;
        } else if ((stageType == 4) && (pickupCounts[4] > 0) && (!isBusy())) {
            bonusFlags[4] = 1;
            bonus4Active = true;
            startEffect(100, 0);
            Sprite.showPopup(682, 3, 0, 120, 130, 1, true, 50);
            activateBonus(4);
        }
        if ((bonus4Active) && (!effectsPaused)) {
            effectTimer += Engine.frameTime;
            // A drop spawns once more than 300 ms have built up. The timer then restarts at 0,
            // discarding the excess.
            if (effectTimer > 300) {
                effectTimer = 0;
                spawnDrop(99);
            }
        }
        if (bonus3Active) {
            updateBonus();
        }
    }

    /**
     * Tilts an entity toward the side its bodies lean on when it is not held, and clears held
     * afterwards. The caller must ensure bodyCount is above 0, since the offsets are averaged over
     * it.
     */
    private static void updateDrift(int i) {
        Entity entity = entities[i];
        if (!entity.held) {
            int offsetSum = 0;
            for (int k = 0; k < entity.bodyCount; k++) {
                offsetSum += entity.bodies[k].x - entity.x;
            }

            // Average horizontal offset of the bodies tilts the entity
            int balance = (offsetSum / entity.bodyCount) >> 8;
            int spin = entity.angularVel;
            // Dead zone: a small imbalance combined with a spin under a quarter of Engine.unit is
            // treated as balanced, so the entity can settle.
            if (Engine.abs(balance) < Engine.unit) {
                if (Engine.abs(spin) < (Engine.unit >> 2)) {
                    balance = 0;
                }
            }
            // The spring adds 5 percent of the balance, shifted left by 4, per second. The spin
            // then keeps 93 percent per 100 ms slice and is clamped to 262144.
            spin += (((balance * 5) / 100) << 4) * Engine.frameTime / 1000;
            entity.timeAccum += Engine.frameTime;
            while (entity.timeAccum > 100) {
                spin = (spin * 93) / 100;
                entity.timeAccum -= 100;
            }
            if (spin > 262144) {
                spin = 262144;
            } else if (spin < -262144) {
                spin = -262144;
            }
            entity.angularVel = spin;
            // A blocked rotation zeroes the spin before the angle is advanced.
            if (isRotationBlocked(i, entity.angularVel)) {
                entity.angularVel = 0;
            }
            entity.angle += (entity.angularVel << 4) * Engine.frameTime / 1000;
        }
        entity.held = false;
    }

    /**
     * Integrates a swinging projectile tied to its sprite's anchor. The position and angle move
     * with the current velocities before gravity is added, and gravity adds 9830400 (150 << 16)
     * per second to velY.
     */
    private static void updateProjectile(int i) {
        Entity entity = entities[i];
        entity.x += entity.velX * Engine.frameTime / 1000;
        entity.y += entity.velY * Engine.frameTime / 1000;
        entity.angle += entity.angularVel * Engine.frameTime / 1000;
        entity.velY += 9830400 * Engine.frameTime / 1000;
        int dx = (entity.x >> 16) - entity.sprite.x;
        int dy = (entity.y >> 16) - entity.sprite.y;
        int distance = Engine.sqrt(dx * dx + dy * dy);
        // stretch is the pixel distance from the anchor minus length, and it is positive only when
        // the tie is taut.
        entity.stretch = distance - entity.length;
        // Pull back towards the anchor when stretched beyond the length
        if (entity.stretch > 0) {
            int dirX = (dx << 16) / distance;
            int dirY = (dy << 16) / distance;
            // The pull is along the unit direction, in 16.16, scaled by stretch. The torque uses
            // angleDiff to turn the angle toward the tie's direction.
            entity.velX -= dirX * entity.stretch * 40 / 1000 * Engine.frameTime;
            entity.velY -= dirY * entity.stretch * 40 / 1000 * Engine.frameTime;
            int turn = angleDiff(Engine.atan2(dx, dy) - Engine.angleOffset, entity.angle / 360);
            entity.angularVel += turn * 180 * entity.stretch * Engine.frameTime / 1000;
        }
        entity.timeAccum += Engine.frameTime;
        // Linear speeds keep 95 percent and spin keeps 90 percent per 100 ms slice, before
        // updateSwing runs.
        while (entity.timeAccum > 100) {
            entity.velX = entity.velX * 95 / 100;
            entity.velY = entity.velY * 95 / 100;
            entity.angularVel = entity.angularVel * 90 / 100;
            entity.timeAccum -= 100;
        }
        updateSwing(entity);
    }
}

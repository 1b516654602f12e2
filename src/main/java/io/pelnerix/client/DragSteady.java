/*
 * Smooths drag coordinates: start() puts the anchor, raw point and output on the touch and marks
 * motion. Each move() first classifies motion or rest from the jump from the anchor and the time
 * since it was set, then places the output x, y relative to the new raw sample.
 */
package io.pelnerix.client;

/**
 * Steadies a drag pointer. At rest the output trails the raw finger position
 * by at most slack; while moving it closes in on the latest sample. A jump
 * beyond 3 x slack from the anchor within REST_MS of the previous anchor
 * counts as motion; longer than REST_MS without one counts as rest.
 */
public final class DragSteady {
    static final long REST_MS = 200;
    private final float slack;
    // Last raw finger position.
    private float rawX, rawY;
    // When the anchor was last set.
    private long anchorAt;
    // Steadied output position.
    public float x, y;
    private float anchorX, anchorY;
    private boolean moving;

    public DragSteady(float slack) { this.slack = slack; }

    public void start(float x, float y, long now) {
        anchorX = x; rawX = x; this.x = x;
        anchorY = y; rawY = y; this.y = y;
        anchorAt = now;
        moving = true;
    }

    public void move(float targetX, float targetY, long now) {
        // anchorAt changes only on re-anchoring, so small moves do not extend the REST_MS window.
        boolean newSegment = now - anchorAt > REST_MS;
        // A jump beyond 3 x slack re-anchors; it means motion only when it
        // follows the previous anchor within REST_MS. Without a jump, a rest
        // longer than REST_MS re-anchors and stops motion.
        if (dist(targetX - anchorX, targetY - anchorY) > 3 * slack)
            { moving = !newSegment; anchorX = targetX; anchorY = targetY; anchorAt = now; }
        else if (newSegment)
            { moving = false; anchorX = targetX; anchorY = targetY; anchorAt = now; }
        // At rest the output trails the target by at most slack. While moving,
        // the gap to the previous sample shrinks by half this sample's step.
        float dx; float dy;
        float step;
        float dMotion = dist(targetX - rawX, targetY - rawY);
        if (moving) {
            dx = rawX - x;
            dy = rawY - y;
            // The output lands step away from the new target along the previous gap. Example: gap
            // 10 and a finger move of 8 give step 6.
            step = Math.max(0f, dist(dx, dy) - dMotion / 2f);
        } else {
            dx = targetX - x;
            dy = targetY - y;
            // Example with slack 4: an output 10 away from the target moves to 4 away; one 3 away
            // stays put.
            step = Math.min(dist(dx, dy), slack);
        }
        float d = dist(dx, dy);
        // A zero gap puts the output exactly on the target and avoids dividing by zero.
        float scale = d > 0 ? step / d : 0f;
        x = targetX - dx * scale;
        y = targetY - dy * scale;
        rawX = targetX;
        rawY = targetY;
    }

    private static float dist(float dx, float dy) {
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}

package com.bellato.codexcontrol;

/**
 * Crop frame arithmetic for the editor. Frames are {left, top, right, bottom} in image pixels;
 * corners are 0 TL, 1 TR, 2 BL, 3 BR; a ratio is width / height, and 0 means free.
 */
final class EcomStudioCrop {
    /** The smallest side a frame can be dragged down to. */
    static final float MIN_SIDE = 32f;

    private EcomStudioCrop() {}

    /** "3:4" gives 0.75; "free" and anything that is not "w:h" give 0. */
    static float ratioOf(String key) {
        if (key == null) return 0f;
        String[] parts = key.split(":");
        if (parts.length != 2) return 0f;
        try {
            float w = Float.parseFloat(parts[0].trim()), h = Float.parseFloat(parts[1].trim());
            return w > 0 && h > 0 ? w / h : 0f;
        } catch (NumberFormatException error) {
            return 0f;
        }
    }

    /** The largest frame of the ratio centred in the image; the whole image when free. */
    static float[] centered(float w, float h, float ratio) {
        if (ratio <= 0) return new float[] {0, 0, w, h};
        float fw = w, fh = w / ratio;
        if (fh > h) {
            fh = h;
            fw = h * ratio;
        }
        float left = (w - fw) / 2f, top = (h - fh) / 2f;
        return new float[] {left, top, left + fw, top + fh};
    }

    static boolean fits(float[] frame, float w, float h) {
        return frame[0] >= 0 && frame[1] >= 0 && frame[2] <= w && frame[3] <= h
                && frame[2] > frame[0] && frame[3] > frame[1];
    }

    /** Moves the frame by dx, dy, stopping at the image's edges; its size stays. */
    static float[] move(float[] frame, float dx, float dy, float w, float h) {
        float fw = frame[2] - frame[0], fh = frame[3] - frame[1];
        float left = Math.max(0, Math.min(frame[0] + dx, w - fw));
        float top = Math.max(0, Math.min(frame[1] + dy, h - fh));
        return new float[] {left, top, left + fw, top + fh};
    }

    /**
     * Drags one corner to (x, y) while the opposite corner stays; the frame keeps the ratio by
     * shrinking the longer side, stays inside the image and keeps MIN_SIDE where there is room.
     */
    static float[] resize(float[] frame, int corner, float x, float y, float ratio, float w, float h) {
        boolean left = corner == 0 || corner == 2, top = corner == 0 || corner == 1;
        float anchorX = left ? frame[2] : frame[0], anchorY = top ? frame[3] : frame[1];
        float roomX = left ? anchorX : w - anchorX, roomY = top ? anchorY : h - anchorY;
        float fw = Math.min(roomX, Math.max(Math.min(MIN_SIDE, roomX), left ? anchorX - x : x - anchorX));
        float fh = Math.min(roomY, Math.max(Math.min(MIN_SIDE, roomY), top ? anchorY - y : y - anchorY));
        if (ratio > 0) {
            if (fw / fh > ratio) fw = fh * ratio;
            else fh = fw / ratio;
        }
        float l = left ? anchorX - fw : anchorX, t = top ? anchorY - fh : anchorY;
        return new float[] {l, t, l + fw, t + fh};
    }
}

package unnamed;

// The ground rectangle of one track piece: tells which piece a point lies on.
final class Enemy {
    private int left;
    private int top;
    private int right;
    private int bottom;

    final void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    final boolean contains(int x, int y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }
}

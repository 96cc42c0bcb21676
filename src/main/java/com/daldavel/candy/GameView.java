/*
 * Keeps a 10x10 grid of picture numbers whose outer ring is never written, so link paths can run
 * around the 8x8 play area, and draws the grid and handles taps on it. newGame deals pairs,
 * refresh permutes the pictures still on the board, and reshuffleIfDead repeats refresh until
 * canLink finds a pair. A second tap on a linkable twin clears both cells and calls onLinked on
 * the hosting LLKanActivity, which must be the view's context. Taps are ignored until
 * onSizeChanged has set size.
 */
package com.daldavel.candy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 连连看棋盘：8x8 的图片，外面一圈空格供连线通过
 */
public class GameView extends View {
	static final int COLS = 8, ROWS = 8;
	/** 图片 n 是 pn，每种风格 12 张 */
	static final int[] PICTURES = { 0, R.drawable.p1, R.drawable.p2,
			R.drawable.p3, R.drawable.p4, R.drawable.p5, R.drawable.p6,
			R.drawable.p7, R.drawable.p8, R.drawable.p9, R.drawable.p10,
			R.drawable.p11, R.drawable.p12, R.drawable.p13, R.drawable.p14,
			R.drawable.p15, R.drawable.p16, R.drawable.p17, R.drawable.p18,
			R.drawable.p19, R.drawable.p20, R.drawable.p21, R.drawable.p22,
			R.drawable.p23, R.drawable.p24 };
	/** 每格的图片号，0 为空 */
	int[][] map = new int[COLS + 2][ROWS + 2];
	boolean selected;// 是否选中了一格
	/**
	 * Meaningful only while selected is true.
	 */
	int selX, selY;
	private Drawable[] pictures = new Drawable[PICTURES.length];
	private Paint selPaint = new Paint();
	int size, left;// 格子边长，棋盘左边距

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 1; i < PICTURES.length; i++)
			pictures[i] = getResources().getDrawable(PICTURES[i]);
		selPaint.setColor(0xFFFFFF00);
	}

	/** 发牌：32 对轮流取本风格的 12 张图片，每张图片出现偶数次 */
	void newGame() {
		for (int i = 0; i < COLS * ROWS; i++)
			map[i % COLS + 1][i / COLS + 1] = (DataSet.style - 1) * 12 + i / 2 % 12 + 1;
		// The dealt order is always shuffled, then shuffled again while no pair can link.
		refresh();
		reshuffleIfDead();
	}

	/** 剩下的图片重新洗牌 */
	void refresh() {
		List<Integer> tiles = new ArrayList<Integer>();
		for (int x = 1; x <= COLS; x++)
			for (int y = 1; y <= ROWS; y++)
				if (map[x][y] != 0)
					tiles.add(map[x][y]);
		// Only pictures move: empty cells stay empty, and the second scan runs in the same order,
		// so each occupied cell gets exactly one of the shuffled pictures.
		Collections.shuffle(tiles);
		for (int x = 1; x <= COLS; x++)
			for (int y = 1; y <= ROWS; y++)
				if (map[x][y] != 0)
					map[x][y] = tiles.remove(0);
		// The selected cell may now hold a different picture, so the selection is dropped.
		selected = false;
		invalidate();
	}

	/** 没有能连的一对时洗牌直到有，洗过返回 true */
	boolean reshuffleIfDead() {
		boolean dead = false;
		// The isCleared check also ends the loop on an empty board, where canLink is always false.
		while (!isCleared() && !canLink()) {
			refresh();
			dead = true;
		}
		return dead;
	}

	boolean isCleared() {
		for (int x = 1; x <= COLS; x++)
			for (int y = 1; y <= ROWS; y++)
				if (map[x][y] != 0)
					return false;
		return true;
	}

	boolean canLink() {
		// Tries every ordered pair of cells. The nonzero check keeps an empty first cell from
		// matching another empty cell, and link rejects same-cell and different-picture pairs.
		for (int x1 = 1; x1 <= COLS; x1++)
			for (int y1 = 1; y1 <= ROWS; y1++)
				for (int x2 = 1; x2 <= COLS; x2++)
					for (int y2 = 1; y2 <= ROWS; y2++)
						if (map[x1][y1] != 0 && link(x1, y1, x2, y2))
							return true;
		return false;
	}

	/** 两格图片相同，且能用不超过三段直线（两个拐弯）经空格连起来 */
	boolean link(int x1, int y1, int x2, int y2) {
		int picture = map[x1][y1];
		if (picture != map[x2][y2] || (x1 == x2 && y1 == y2))
			return false;
		// Both ends are blanked while testing so empty() can include them in every segment. They
		// are restored below, so the board is unchanged on return.
		map[x1][y1] = map[x2][y2] = 0;
		boolean linked = false;
		// Pivot column i, ring columns 0 and 9 included: along row y1 to i, along column i to y2,
		// then along row y2. When i equals x1 or x2, this gives the straight and one-turn shapes.
		// Example (3,3) to (5,5) with i=5: row 3 from 3 to 5, column 5 from 3 to 5, then the
		// single cell (5,5).
		for (int i = 0; i < COLS + 2 && !linked; i++)
			linked = empty(x1, y1, i, y1) && empty(i, y1, i, y2) && empty(i, y2, x2, y2);
		// Same shape with a pivot row j, for paths that turn vertically first.
		for (int j = 0; j < ROWS + 2 && !linked; j++)
			linked = empty(x1, y1, x1, j) && empty(x1, j, x2, j) && empty(x2, j, x2, y2);
		map[x1][y1] = map[x2][y2] = picture;
		return linked;
	}

	/** 一条横线或竖线上的格子都空 */
	private boolean empty(int x1, int y1, int x2, int y2) {
		// Callers always pass two points that share a column or a row, so the scanned rectangle is
		// one line with both endpoints included.
		for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
			for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
				if (map[x][y] != 0)
					return false;
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Both axes count 10 cells including the ring, and the board is centred only horizontally.
		// Example: 800x480 gives size 48 and left (800-480)/2 = 160.
		size = Math.min(w / (COLS + 2), h / (ROWS + 2));
		left = (w - size * (COLS + 2)) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int x = 1; x <= COLS; x++)
			for (int y = 1; y <= ROWS; y++)
				if (map[x][y] != 0) {
					int l = left + x * size, t = y * size;
					if (selected && x == selX && y == selY)
						canvas.drawRect(l, t, l + size, t + size, selPaint);
					// The 2 px inset leaves the yellow selection rectangle visible as a border.
					pictures[map[x][y]].setBounds(l + 2, t + 2, l + size - 2, t + size - 2);
					pictures[map[x][y]].draw(canvas);
				}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the press counts. Before the first layout, size is 0 and the division below would
		// fail.
		if (event.getAction() != MotionEvent.ACTION_DOWN || size == 0)
			return true;
		// The inverse of the drawing offsets in onDraw.
		int x = ((int) event.getX() - left) / size, y = (int) event.getY() / size;
		// Ring cells and empty cells cannot be selected.
		if (x < 1 || x > COLS || y < 1 || y > ROWS || map[x][y] == 0)
			return true;
		if (selected && x == selX && y == selY) {
			selected = false;
		} else if (selected && link(selX, selY, x, y)) {
			// link restores both cells, so the pair is cleared here, before onLinked checks for
			// victory.
			map[selX][selY] = map[x][y] = 0;
			selected = false;
			((LLKanActivity) getContext()).onLinked();
		} else {
			selected = true;
			selX = x;
			selY = y;
		}
		invalidate();
		return true;
	}
}

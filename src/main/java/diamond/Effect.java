/*
 * Turns the time since start into a frame index that subclasses can draw in paint, which does
 * nothing here. getFrame uses the time stored by the last sample, while isDone reads the clock
 * itself. The blocking flag and the x, y position are plain state for the grid to read.
 */
package diamond;

import javax.microedition.lcdui.Graphics;

/**
 * A timed effect. It runs for setTime milliseconds from start(), split into setFrames frames.
 * Grid.startEffect sets grid and starts it; the grid samples and paints it every frame until
 * isDone, and holds input while a blocking effect runs.
 */
public class Effect
{
	Grid grid;

	private long startTime;
	private long now;
	private int time;
	private int frames = 1;
	private boolean blocking;
	private int x, y;

	public void setTime(int ms)
	{
		time = ms;
	}

	public void setFrames(int count)
	{
		frames = count > 0 ? count : 1;
	}

	public void start()
	{
		startTime = System.currentTimeMillis();
		now = startTime;
	}

	/** Takes the time that getFrame reads until the next sample. */
	public void sample()
	{
		now = System.currentTimeMillis();
	}

	/** The frame for the time taken by the last sample, from 0 to frames - 1. */
	public int getFrame()
	{
		if (time <= 0)
			return frames - 1;
		// The product stays a long until the cast. With time 500 and frames 10, a sample 260 ms
		// after start gives 2600 / 500 = frame 5, and anything past 500 ms is held at frame 9.
		int frame = (int) ((now - startTime) * frames / time);
		return frame < frames ? frame : frames - 1;
	}

	public boolean isDone()
	{
		return System.currentTimeMillis() - startTime >= time;
	}

	public void paint(Graphics g)
	{
	}

	public void blockUI(boolean block)
	{
		blocking = block;
	}

	public boolean isUIBlocking()
	{
		return blocking;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void move(int dx, int dy)
	{
		x += dx;
		y += dy;
	}
}

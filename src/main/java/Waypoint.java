/**
 * One step of a walking path: the pixel position of a 16-px cell and a direction.
 */
public final class Waypoint
{

	/**
	 * pixelX / 16 gives the column back: pixelX 80 is column 5.
	 */
	public int pixelX;
	public int pixelY;
	public int direction;

	public Waypoint ()
	{
	}

	public Waypoint ( int pixelX, int pixelY, int direction )
	{
		this.pixelX = pixelX;
		this.pixelY = pixelY;
		this.direction = direction;
	}
}

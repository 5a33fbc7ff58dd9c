/*
 * Keeps MenuItems in a singly linked list whose total height is capped against the screen size,
 * and paints them stacked downward from a given point.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemChain
{
	public MenuItem head;
	public MenuItem tail;
	/**
	 * Sum of the heights of all accepted items.
	 */
	public int totalHeight;
	public int bottomLimit;
	public int shadow;
	public String text;


	/**
	 * shadow is passed to each item's draw call; bottomLimit is the y value past which painting
	 * stops.
	 */
	public ItemChain ( int shadow , int bottomLimit )
	{
		this.shadow = shadow;
		this.bottomLimit = bottomLimit;
	}

	public final void paintItems ( Graphics g , int x , int y )
	{
		// Items are drawn from y downward, and drawing stops after the first item whose bottom
		// passes bottomLimit.
		int startY = y;
		MenuItem item = head;

		while ( item != null )
		{
			item.draw(g, shadow, x, startY, false);
			startY += item.height;
			item = item.next;
			if ( startY > bottomLimit )
			{
				break;
			}
		}
	}

	/**
	 * The first item is always accepted; later ones are silently dropped unless the new total
	 * stays below screenHeight - 40 - 2 * fontHeight. For example, with 320 and 16 the limit is
	 * 248, so a total of 200 plus a 50-high item is rejected.
	 */
	public final void append ( MenuItem item )
	{
		if ( tail == null )
		{
			head = item;
			tail = item;
			totalHeight += item.height;
			return;
		}
		if ( totalHeight + item.height < Game.screenHeight - 40 - (2 * Game.fontHeight) )
		{
			tail.next = item;
			tail = item;
			totalHeight += item.height;
		}
	}

}

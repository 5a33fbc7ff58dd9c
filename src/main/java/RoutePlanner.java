import java.util.Vector;

/**
 * Grid A* with four-way moves of cost 10; cells with a nonzero value are walkable.
 */
public final class RoutePlanner
{

	public Vector results;
	private Vector openList;
	private int[][] grid;
	private int gridWidth;
	private int gridHeight;
	private int goalY;
	private int goalX;

	public RoutePlanner ( int[][] w, int m1, int m2 )
	{
		this.results = new Vector();
		this.openList = new Vector();
		this.grid = w;
		this.gridWidth = m1;
		this.gridHeight = m2;
	}

	public final Vector findPath ( int x, int y, int GOAL_X, int GOAL_Y )
	{
		// The goal fields are swapped against their names: goalY holds the row target and goalX
		// the column, matching heuristic.
		goalY = GOAL_X;
		goalX = GOAL_Y;
		this.openList.removeAllElements();
		results.removeAllElements();
		AStarNode start = new AStarNode(x, y);
		start.gCost = 0;
		start.hCost = heuristic(start.row, start.col);
		start.fCost = start.gCost + start.hCost;
		this.openList.addElement(start);
		// The search gives up after 200 expansions, which bounds the cost of these linear-scan
		// lists.
		for ( int i = 0; i < 200; ++i )
		{
			AStarNode current = pollBestNode();
			// Empty open list means the goal is unreachable, and null is returned without a
			// partial path.
			if ( current == null )
			{
				return null;
			}
			if ( current.row == goalY && current.col == goalX )
			{
				return this.buildPath(current);
			}
			this.expandNode(current);
		}
		// no path within the step limit: use the closed node nearest to the goal
		AStarNode best = null;
		int bestH = 999999999;
		for ( int i = 0; i < results.size(); ++i )
		{
			AStarNode an = (AStarNode) results.elementAt(i);
			if ( an.hCost < bestH )
			{
				bestH = an.hCost;
				best = an;
			}
		}
		if ( best != null )
		{
			return this.buildPath(best);
		}
		return null;
	}

	private Vector buildPath ( AStarNode tmpa )
	{
		if ( tmpa == null )
		{
			return null;
		}
		Vector reverseList = new Vector();

		// The start node, with no parent, is left out, so the path begins at the first step.
		while ( true )
		{
			reverseList.insertElementAt(toWaypoint(tmpa), 0);
			reverseList.elementAt(0);
			tmpa = tmpa.parent;
			if ( tmpa == null )
			{
				break;
			}
			if ( tmpa.parent == null )
			{
				break;
			}
		}
		// The final waypoint takes the previous waypoint's direction.
		if ( reverseList.size() >= 2 )
		{
			Waypoint end = (Waypoint) reverseList.elementAt(reverseList.size() - 1);
			Waypoint prevEnd = (Waypoint) reverseList.elementAt(reverseList.size() - 2);
			end.direction = prevEnd.direction;
		}
		return reverseList;
	}

	private static Waypoint toWaypoint ( AStarNode node )
	{
		// Cells are 16 px; the column maps to x and the row to y.
		Waypoint w = new Waypoint(node.col * 16, node.row * 16, 0);
		return w;
	}

	private void expandNode ( AStarNode current )
	{
		if ( this.isWalkable(current.row - 1, current.col) )
		{
			this.relaxNeighbor(current, current.row - 1, current.col, 10);
		}
		if ( this.isWalkable(current.row, current.col + 1) )
		{
			this.relaxNeighbor(current, current.row, current.col + 1, 10);
		}
		if ( this.isWalkable(current.row + 1, current.col) )
		{
			this.relaxNeighbor(current, current.row + 1, current.col, 10);
		}
		if ( this.isWalkable(current.row, current.col - 1) )
		{
			this.relaxNeighbor(current, current.row, current.col - 1, 10);
		}
		results.addElement(current);
		// The expanded node is moved from the open list to the closed results list; only its first
		// match is removed.
		for ( int i = this.openList.size() - 1; i >= 0; --i )
		{
			AStarNode tmpa = (AStarNode) this.openList.elementAt(i);
			if ( tmpa.row == current.row && tmpa.col == current.col )
			{
				this.openList.removeElementAt(i);
				return;
			}
		}
	}

	private int heuristic ( int x, int y )
	{
		int offsetY = Math.abs(this.goalX - y);
		int offsetX = Math.abs(this.goalY - x);
		// Weighted distance: 500 per step minus 200 times the axis difference, e.g. offsets 3 and
		// 1 give 2000 - 400 = 1600.
		return 500 * ( offsetY + offsetX ) - 200 * Math.abs(offsetY - offsetX);
	}

	private void relaxNeighbor ( AStarNode tmp, int row, int col, int tentativeG )
	{
		AStarNode tmpParent = null;
		int newGCost = tmp.gCost + tentativeG;
		int existIdx = indexOfNode(results, row, col);
		// Closed cells are never reopened. Open cells are re-parented only on a strictly lower g
		// cost.
		if ( existIdx == -1 )
		{
			existIdx = indexOfNode(this.openList, row, col);
			if ( existIdx != -1 )
			{
				tmpParent = (AStarNode) this.openList.elementAt(existIdx);
				if ( tmpParent.gCost > newGCost )
				{
					tmpParent.parent = tmp;
					tmpParent.gCost = newGCost;
					tmpParent.fCost = tmpParent.gCost + tmpParent.hCost;
				}
			}
			else
			{
				tmpParent = new AStarNode(row, col);
				tmpParent.parent = tmp;
				tmpParent.gCost = newGCost;
				tmpParent.hCost = this.heuristic(tmpParent.row, tmpParent.col);
				tmpParent.fCost = tmpParent.gCost + tmpParent.hCost;
				this.openList.addElement(tmpParent);
			}
		}
	}

	private static int indexOfNode ( Vector nodes, int v2, int loop )
	{
		for ( int i = 0; i < nodes.size(); ++i )
		{
			AStarNode an = (AStarNode) nodes.elementAt(i);
			if ( an.row == v2 && an.col == loop )
			{
				return i;
			}
		}
		return -1;
	}

	private AStarNode pollBestNode ()
	{
		AStarNode bestNode = null;
		int minF = 999999999;

		for ( int i = 0; i < this.openList.size(); ++i )
		{
			AStarNode node = (AStarNode) this.openList.elementAt(i);
			if ( node.fCost < minF )
			{
				minF = node.fCost;
				bestNode = node;
			}
		}

		return bestNode;
	}

	private boolean isWalkable ( int tmp, int v1 )
	{
		if ( v1 < 0 || v1 >= gridWidth )
		{
			return false;
		}
		if ( tmp < 0 || tmp >= gridHeight )
		{
			return false;
		}
		if ( grid[tmp][v1] != 0 )
		{
			return true;
		}
		return false;
	}

}

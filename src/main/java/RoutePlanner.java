/*
 * Searches a grid for a four-directional route in A* style, where nonzero cells are walkable, and
 * returns it as Waypoints at 16 pixels per cell. findPath seeds the open list, then repeatedly
 * takes the lowest-f node with pollBestNode and expands it with expandNode and relaxNeighbor. It
 * stops at the goal, on an empty open list, or after 200 expansions. The open and closed lists and
 * the goal fields are reused and overwritten on each call.
 */
import java.util.Vector;

public final class RoutePlanner
{

	/**
	 * After findPath it holds every node expanded during the last call.
	 */
	public Vector closedList;
	private Vector openList;
	/**
	 * Indexed as [row][col]; gridWidth bounds columns and gridHeight bounds rows.
	 */
	private int[][] grid;
	private int gridWidth;
	private int gridHeight;
	private int goalRow;
	private int goalCol;

	public RoutePlanner ( int[][] grid, int width, int height )
	{
		this.closedList = new Vector();
		this.openList = new Vector();
		this.grid = grid;
		this.gridWidth = width;
		this.gridHeight = height;
	}

	public final Vector findPath ( int startRow, int startCol, int endRow, int endCol )
	{
		goalRow = endRow;
		goalCol = endCol;
		this.openList.removeAllElements();
		closedList.removeAllElements();
		AStarNode start = new AStarNode(startRow, startCol);
		start.gCost = 0;
		start.hCost = heuristic(start.row, start.col);
		start.fCost = start.gCost + start.hCost;
		this.openList.addElement(start);
		// At most 200 nodes are expanded, so distant goals end in the partial path below.
		for ( int i = 0; i < 200; ++i )
		{
			AStarNode current = pollBestNode();
			if ( current == null )
			{
				// An empty open list means every reachable cell was expanded without reaching the
				// goal.
				return null;
			}
			if ( current.row == goalRow && current.col == goalCol )
			{
				return this.buildPath(current);
			}
			this.expandNode(current);
		}
		// no path within the step limit: use the closed node nearest to the goal
		AStarNode best = null;
		int bestH = 999999999;
		// Ties keep the first closed node found, because the comparison is strict.
		for ( int i = 0; i < closedList.size(); ++i )
		{
			AStarNode an = (AStarNode) closedList.elementAt(i);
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

	/**
	 * Walks the parent links back toward the start and inserts at the front, so the path runs from
	 * the start to the node. The start node itself is left out unless the node is the start.
	 */
	private Vector buildPath ( AStarNode node )
	{
		if ( node == null )
		{
			return null;
		}
		Vector path = new Vector();

		while ( true )
		{
			path.insertElementAt(toWaypoint(node), 0);
			path.elementAt(0);
			node = node.parent;
			if ( node == null )
			{
				break;
			}
			if ( node.parent == null )
			{
				break;
			}
		}
		// The final waypoint takes the direction of the one before it.
		if ( path.size() >= 2 )
		{
			Waypoint end = (Waypoint) path.elementAt(path.size() - 1);
			Waypoint prevEnd = (Waypoint) path.elementAt(path.size() - 2);
			end.direction = prevEnd.direction;
		}
		return path;
	}

	private static Waypoint toWaypoint ( AStarNode node )
	{
		// Columns become x and rows become y, so row 2, column 3 maps to (48, 32).
		return new Waypoint(node.col * 16, node.row * 16, 0);
	}

	/**
	 * Neighbors are tried up, right, down and left, each at cost 10; then the node is closed.
	 */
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
		closedList.addElement(current);
		// The expanded node is moved from the open list to the closed list; only its first
		// match is removed.
		for ( int i = this.openList.size() - 1; i >= 0; --i )
		{
			AStarNode node = (AStarNode) this.openList.elementAt(i);
			if ( node.row == current.row && node.col == current.col )
			{
				this.openList.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Distances are weighted far above the step cost of 10, so the ordering follows the distance
	 * to the goal. For example, 3 columns and 1 row away gives 500*4 - 200*2 = 1600.
	 */
	private int heuristic ( int row, int col )
	{
		int colDistance = Math.abs(this.goalCol - col);
		int rowDistance = Math.abs(this.goalRow - row);
		return 500 * ( colDistance + rowDistance ) - 200 * Math.abs(colDistance - rowDistance);
	}

	/**
	 * Closed cells are ignored. An open cell is reparented only when the new route is cheaper;
	 * otherwise a new node is opened.
	 */
	private void relaxNeighbor ( AStarNode current, int row, int col, int stepCost )
	{
		AStarNode neighbor = null;
		int newGCost = current.gCost + stepCost;
		int existIdx = indexOfNode(closedList, row, col);
		if ( existIdx == -1 )
		{
			existIdx = indexOfNode(this.openList, row, col);
			if ( existIdx != -1 )
			{
				neighbor = (AStarNode) this.openList.elementAt(existIdx);
				if ( neighbor.gCost > newGCost )
				{
					neighbor.parent = current;
					neighbor.gCost = newGCost;
					neighbor.fCost = neighbor.gCost + neighbor.hCost;
				}
			}
			else
			{
				neighbor = new AStarNode(row, col);
				neighbor.parent = current;
				neighbor.gCost = newGCost;
				neighbor.hCost = this.heuristic(neighbor.row, neighbor.col);
				neighbor.fCost = neighbor.gCost + neighbor.hCost;
				this.openList.addElement(neighbor);
			}
		}
	}

	private static int indexOfNode ( Vector nodes, int row, int col )
	{
		for ( int i = 0; i < nodes.size(); ++i )
		{
			AStarNode an = (AStarNode) nodes.elementAt(i);
			if ( an.row == row && an.col == col )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the open node with the lowest fCost (the earliest one wins ties) without removing
	 * it, or null when the list is empty; expandNode removes it later.
	 */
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

	private boolean isWalkable ( int row, int col )
	{
		if ( col < 0 || col >= gridWidth )
		{
			return false;
		}
		if ( row < 0 || row >= gridHeight )
		{
			return false;
		}
		if ( grid[row][col] != 0 )
		{
			return true;
		}
		return false;
	}

}

import java.util.Vector;

/**
 * A*寻路节点类
 * 用于 A* 寻路算法中表示网格上的每个节点
 */
public final class AStarNode {
   /** 节点总代价 = gCost + hCost */
   public int fCost;

   /** 从起点到当前节点的实际距离 */
   public int gCost;

   /** 从当前节点到终点的启发式预估距离 */
   public int hCost;

   /** 节点在网格中的行坐标 */
   public int row;

   /** 节点在网格中的列坐标 */
   public int col;

   /** 父节点引用，用于回溯路径 */
   public AStarNode parent;

   /** 子节点列表 */
   public Vector children = new Vector();

   /**
    * The parameter order is row, col; the fields are set in the reverse order.
    */
   public AStarNode(int row, int col) {
      this.col = col;
      this.row = row;
   }

   public final String toString() {
      // Shows fCost and the child count for debugging.
      return "AStarNode row=" + this.row + ",col=" + this.col + ",f=" + this.fCost + ",childNum=" + this.children.size();
   }
}

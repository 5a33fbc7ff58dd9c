/**
 * 整型数组列表
 * 用于存储整型数据的动态数组
 */
public final class IntArrayList {
   /** 存储整型数据的数组 */
   private int[] data;

   /** 当前数组大小（已存元素数量） */
   public int size;

   /** 扩容增长步长 */
   private int growStep;

   /**
    * The default capacity of 16 also becomes the grow step, so each expansion adds exactly 16
    * slots.
    */
   public IntArrayList() {
      this(16);
   }

   private IntArrayList(int capacity) {
      this.growStep = capacity;
      this.data = new int[capacity];
   }

   /**
    * 添加元素到数组最后
    */
   public final synchronized void add(int value) {
      if (this.size >= this.data.length) {
         // When the array is full, a new one of size + growStep is allocated and the used prefix
         // is copied; e.g. at size 16 with step 16 the new array holds 32.
         int[] newData = new int[this.size + this.growStep];
         System.arraycopy(this.data, 0, newData, 0, this.size);
         this.data = newData;
      }

      this.data[this.size] = value;
      ++this.size;
   }

   /**
    * 删除指定索引的元素
    */
   private synchronized int removeAt(int index) {
      int removed = this.data[index];
      // Every slot after index shifts left by one, up to the end of the array, before size
      // shrinks.
      for (int i = index; i < this.data.length - 1; i++) {
         this.data[i] = this.data[i + 1];
      }
      --this.size;
      return removed;
   }

   /**
    * 删除指定元素，返回其原索引，不存在时返回 -1
    */
   public final synchronized int remove(int value) {
      int index;
      // Only the first match is removed, so later duplicates stay and the returned index is the
      // first one.
      if ((index = this.indexOf(value, 0)) >= 0) {
         this.removeAt(index);
         return index;
      } else {
         return -1;
      }
   }

   /**
    * 清空所有元素
    */
   public final synchronized void clear() {
      // Clearing replaces the array with a fresh one of growStep length, so any grown capacity is
      // dropped.
      this.data = new int[this.growStep];
      this.size = 0;
   }

   private synchronized int indexOf(int value, int startIndex) {
      // Only the first size slots are scanned, so stale values past size are never matched.
      for (int i = startIndex; i < this.size; i++) {
         if (value == this.data[i]) {
            return i;
         }
      }
      return -1;
   }

   /**
    * 判断数组中是否包含指定元素
    */
   public final boolean contains(int value) {
      return this.indexOf(value, 0) >= 0;
   }
}

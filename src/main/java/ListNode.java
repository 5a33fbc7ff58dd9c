/**
 * Plain linked-list node. The fields are only stored and carry no behaviour of their own.
 */
public final class ListNode {
    public int start;
    public int end;
    public Object value;
    public int size;
    public ListNode next;
}

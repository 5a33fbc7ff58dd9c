/**
 * A plain mutable node with public key, hash, lastUsed and value fields and a next link.
 */
public final class ListNode {
    public int hash;
    public int lastUsed;
    public Object value;
    public int key;
    public ListNode next;
}

/*
 * Builds a key-driven menu screen from one data string. The constructor preloads images and splits
 * the string at the first "{" and "}". The part before them is a header holding command names and
 * two ten-digit tables. The part between them is a set of FS-separated blocks, flattened into
 * parallel key and value arrays, and the first value also yields an id list whose first id loads
 * the avatar. At runtime handleKey moves a cursor that wraps within 0 to 9, queues the first
 * command with the cursor index on -6, and on -7 queues the third command if it is non-empty and
 * removes this screen from the input stack.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单屏 —— 根据菜单数据字符串建立命令列表与子菜单条目，
 * 并用光标在 0~9 之间循环选择。
 */
public final class MenuPanel implements Screen {

    // 背景图资源
    private Image image;

    /** 命令名称数组，由 <> 部分中的 (c:...) 段解析 */
    public String[] commands;

    // ===== 子菜单数据（{} 部分） =====

    /** 所有子菜单项的标签数组，扁平存储 */
    private String[] keys;

    /** 所有子菜单项的对应值数组（与 keys 一一对应） */
    private String[] values;

    /** 每个菜单块的名称 */
    private String[] blockNames;

    /** 每个菜单块结束位置的累积偏移量（定位各块在 keys/values 扁平数组中的边界） */
    private int[] blockOffsets;

    // ===== 数字映射表 =====
    // leftCodes/rightCodes 由 (l:...) 段中逗号分隔的两组数字解析，各 10 位

    /** 第一组数字 */
    public int[] leftCodes = new int[10];

    /** 第二组数字 */
    public int[] rightCodes = new int[10];

    // ===== 角色精灵 =====
    private Avatar sprite;
    private int[] ids;

    // ===== 光标位置 =====
    /** 当前光标选中的索引（0~9） */
    public int cursorIndex = 0;

    // ===== 构造方法 =====

    /**
     * 从菜单数据字符串创建菜单面板
     *
     * 【数据格式】
     * - "{" 之前为头部，其 <> 内含 (c:...)、(title:...)、(l:...) 等段
     * - "{" 与 "}" 之间为子菜单块，各块用 FS(0x1C) 分隔
     * - 每个块内：名称 GS(0x1D) 条目列表，条目之间亦用 GS 分隔
     * - 每个条目：键:值
     *
     * @param data 菜单数据字符串
     */
    public MenuPanel(String data) {
        // Only the nameback1 image is kept; the return values of the other loads are discarded.
        image = Game.loadImage("nameback1"); // 名称背景1
        Game.loadImage("nameback2");         // 名称背景2
        Game.loadImage("soulground");
        Game.loadImage("soulball");
        Game.loadImage("soulequipment");
        Game.loadImage("soulselected");
        Game.loadImage("soulstar");
        Game.loadImage("corner1");           // 角
        // 分割头部和 {} 部分
        int braceStart = data.indexOf("{");
        // Only the first "{" and the first "}" count, so the body cannot contain "}"; if either
        // brace is missing, indexOf gives -1 and substring throws.
        int braceEnd = data.indexOf("}");
        parseHeader(data.substring(0, braceStart));
        parseBlocks(data.substring(braceStart + 1, braceEnd));
    }

    // ===== Screen 接口实现 =====

    /**
     * 按键处理
     * @param key 键值
     * @return 总是 0
     */
    public final int handleKey(int key) {
        // The string is built before the key is handled, so it carries the cursor position before
        // any move; e.g. commands[0] "use" with cursor 3 gives "use 3".
        String cmd = commands[0] + " " + cursorIndex;

        switch (Game.mapKeyCode(key)) {
            case -6: // 执行首个命令，附带当前光标索引
                Game.enqueueCommand(cmd);
                break;
            case 1:
            case 2:
            case 50:
            case 52: { // 上一项，越界回到 9
                if (cursorIndex == 0) {
                    cursorIndex = 9;
                } else {
                    cursorIndex--;
                }
                break;
            }
            case 5:
            case 6:
            case 54:
            case 56: { // 下一项，越界回到 0
                if (cursorIndex == 9) {
                    cursorIndex = 0;
                } else {
                    cursorIndex++;
                }
                break;
            }
            case -7: // 取消：执行第三个命令（若有）并关闭本屏
                // This needs at least three command names; an empty third name skips the queue,
                // but the screen still closes.
                if (commands[2].length() != 0) {
                    Game.enqueueCommand(commands[2]);
                }
                Game.input.screenStack.removeElement(this);
                break;
        }
        return 0;
    }

    /// 绘制（空实现）
    public final void render(Graphics g) { }

    /// 不处理传入的列表，返回 0
    public final byte handleMessages(java.util.Vector v) { return 0; }

    // ===== 数据解析 =====

    /**
     * 解析 {} 之前的头部
     * 读取 <> 内的 (c:...) 命令名称、(title:...) 标题和 (l:...) 两组数字
     */
    private void parseHeader(String header) {
        // Scanning starts ten characters past "<". Each pass jumps just past the next ")". When
        // none is left, indexOf returns -1, idx becomes 0, and the idx > 0 test ends the loop.
        int start = header.indexOf("<") + 10;
        int end = header.indexOf(">");
        for (int idx = start; idx > 0 && idx < end; idx = header.indexOf(41, idx) + 1) { // 41=)
            if (header.startsWith("(c:", idx)) // 命令名称列表
            {
                String nameStr = header.substring(idx + 3, header.indexOf(41, idx));
                // A "|" at index 0 is not treated as a separator, so the whole string goes to
                // splitLabels with an empty second part.
                int separator = nameStr.indexOf("|");
                if (separator > 0) {
                    // 若 | 后不是 [，则以下一个 | 作为分界
                    if (separator < nameStr.length() - 1 && nameStr.charAt(separator + 1) != '[') {
                        // If the character after the first "|" is not "[", the split moves to the
                        // next "|"; e.g. "a|b|[x]" splits into "a|b" and "[x]".
                        separator = nameStr.indexOf(124, separator + 1);
                    }

                    commands = NetworkHelper.splitLabels(nameStr.substring(0, separator), nameStr.substring(separator + 1));
                } else {
                    commands = NetworkHelper.splitLabels(nameStr, "");
                }
            } else if (header.startsWith("(title:", idx)) // 菜单标题（读取后未使用）
            {
                String titleStr = header.substring(idx + "(title:".length(), header.indexOf(41, idx));
            } else if (header.startsWith("(l:", idx)) // 两组数字 (l:第一组,第二组)
            {
                // The substring skips the three-character prefix and stops at the next ")"; the
                // two comma-separated fields are then read in order.
                StringUtil.begin(header.substring(idx + "(1:".length(), header.indexOf(41, idx)), 0, ",");
                String leftField = StringUtil.next();
                String rightField = StringUtil.next();
                // 解析第一组；只有一位时填满全部 10 项
                for (int j = 0; j < 10; j++) {
                    // A single character fills all ten slots. Otherwise each of the first ten
                    // characters is parsed as one digit, so "0123456789" gives leftCodes[j] = j,
                    // and a field shorter than ten characters throws.
                    if (leftField.length() == 1) {
                        leftCodes[j] = Integer.parseInt(String.valueOf(leftField.toCharArray()[0]));
                    } else {
                        leftCodes[j] = Integer.parseInt(String.valueOf(leftField.toCharArray()[j]));
                    }
                }
                // 解析第二组
                for (int j = 0; j < 10; j++) {
                    // Same rule as the first group: one character repeats ten times, otherwise
                    // characters 0 to 9 are read one by one.
                    if (rightField.length() == 1) {
                        rightCodes[j] = Integer.parseInt(String.valueOf(rightField.toCharArray()[0]));
                    } else {
                        rightCodes[j] = Integer.parseInt(String.valueOf(rightField.toCharArray()[j]));
                    }
                }
            }
        }
    }

    /**
     * 解析 {} 内的子菜单块
     * 每个子菜单块以 FS(0x1C) 分隔，首部为块名称
     * 扁平化存储所有条目到 keys/values 数组
     */
    private void parseBlocks(String body) {
        String[] blocks = StringUtil.split(body, "\u001c"); // FS 字符
        int count = blocks.length;
        blockOffsets = new int[count];
        blockNames = new String[count];
        String[][] entries = new String[count][];

        int total = 0;
        for (int i = 0; i < entries.length; i++) {
            String item = blocks[i];
            int sep = item.indexOf("\u001d");   // GS(0x1D)
            // Each block must contain a GS; the name is the text before it, and the rest is
            // GS-separated key:value entries.
            blockNames[i] = item.substring(0, sep);
            entries[i] = splitPairs(item.substring(sep + 1), "\u001d", ":");
            // blockOffsets holds running totals; e.g. blocks with 2 and 3 entries give {2, 5}, so
            // block i fills keys from blockOffsets[i-1] up to blockOffsets[i].
            total += entries[i].length / 2;
            blockOffsets[i] = total;
        }

        total = blockOffsets[count - 1];
        keys = new String[total];
        values = new String[total];

        // 合并第一个块
        System.arraycopy(entries[0], 0, keys, 0, entries[0].length >> 1);
        // splitPairs puts keys in the first half of its result and values in the second, so half
        // the length is copied from each half.
        System.arraycopy(entries[0], entries[0].length >> 1, values, 0, entries[0].length >> 1);
        // 追加其他块
        for (int i = 1; i < entries.length; i++) {
            // Each later block starts where the previous block's running total ended.
            System.arraycopy(entries[i], 0, keys, blockOffsets[i - 1], entries[i].length >> 1);
            System.arraycopy(entries[i], entries[i].length >> 1, values, blockOffsets[i - 1], entries[i].length >> 1);
        }
        // 从第一个值中解析逗号分隔的编号，并用首个编号取得精灵
        if (sprite == null) {
            // values[0] is the value of the first entry in the first block. It is split on commas;
            // empty fields leave their id at 0, and ids[0] picks the avatar.
            String[] idFields = StringUtil.split(values[0], ",");
            ids = new int[idFields.length];
            for (int i = 0; i < ids.length; i++) {
                if (idFields[i].length() > 0) {
                    ids[i] = Integer.parseInt(idFields[i]);
                }
            }
            sprite = ScriptRunner.loadAvatar(ids[0]);
        }
    }

    /**
     * 将含分隔符的字段拆分为键值对数组
     * 输入：以 fieldSep 分隔的 "键:值" 字段
     * 输出：前半为键，后半为值（各占 length/2）
     */
    private static String[] splitPairs(String data, String fieldSep, String keySep) {
        String[] fields = StringUtil.split(data, fieldSep);
        int pairCount = fields.length;
        int keyLen = keySep.length();
        // Keys sit at index i and values at pairCount + i, so the result length is twice the field
        // count.
        String[] result = new String[pairCount << 1]; // 长度 = 2 * 对数

        for (int i = 0; i < pairCount; i++) {
            // The switch branches on where the separator sits. With no separator (-1) the key slot
            // stays null and the whole field is the value. Otherwise the split is at the first
            // separator; e.g. "hp:10:x" gives key "hp" and value "10:x".
            switch (fields[i].indexOf(keySep)) {
                default:
                    result[i] = fields[i].substring(0, fields[i].indexOf(keySep));
                    result[pairCount + i] = fields[i].substring(fields[i].indexOf(keySep) + keyLen);
                    break;
                case -1: // 无键值分隔，整个字符串作为值
                    result[pairCount + i] = fields[i];
            }
        }
        return result;
    }

    // ===== 其他 =====

    /**
     * 读取背景图高度后返回 null
     * @param data 未使用
     * @return 总是 null
     */
    public final int[] handlePointer(int[] data) {
        int bgHeight = image.getHeight();
        return null;
    }
}

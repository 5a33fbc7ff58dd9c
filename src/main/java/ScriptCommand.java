/**
 * 剧本指令类
 *
 * 解析一行指令：第 7 个字符为指令类型，
 * 从第 9 个字符起为逗号分隔的参数，首个参数为起始时刻。
 */
public final class ScriptCommand {
   /**
    * Character 6 of the line selects which fields are read; fields that a type does not read keep
    * whatever values they already held.
    */
   public char type;
   public int startTick;
   public int actorId;
   public int targetId;

   /** 默认 -1 */
   public int actorAnim = -1;
   /** 默认 -1 */
   public int effectSpriteId = -1;
   /**
    * Defaults to 0, unlike the -1 defaults of actorAnim and effectSpriteId.
    */
   public int effectAnim;

   public String text;
   public String label;
   public String mark;
   /**
    * alignH and alignV get 33 and 39 through the parse helpers when their field is empty; type 'q'
    * stores a plain integer in alignH instead.
    */
   public int alignH;
   public int alignV;
   /**
    * Only type 'a' sets cellSize.
    */
   public int cellSize;
   public int extra;
   public String tag;

   /**
    * 解析一行剧本指令
    * @param line 剧本行
    * @param tickOffset 叠加到起始时刻上的偏移
    */
   public final void parseCommand(String line, int tickOffset) {
      // The line needs at least nine characters: index 6 holds the type, index 7 is skipped, and
      // parameters begin at index 8.
      this.type = line.charAt(6);
      // The tokenizer cursor lives in StringUtil and is reached through static calls, so every
      // next() below must run in field order for its type.
      StringUtil.begin(line, 8, ",");
      // Parameters start at index 8; the start tick adds tickOffset plus a fixed 10, e.g. "5" with
      // tickOffset 100 gives 115.
      this.startTick = Integer.parseInt(StringUtil.next()) + tickOffset + 10;

      if (this.type == '0') {
         // Type '0' field order: actorId, label, mark, text, then the three animation fields.
         this.actorId = Integer.parseInt(StringUtil.next());
         this.label = StringUtil.next();
         this.mark = StringUtil.next();
         this.text = StringUtil.next();
         String actorAnimText = StringUtil.next();
         String effectSpriteText = StringUtil.next();
         String effectAnimText = StringUtil.next();
         // Empty or missing animation fields keep their defaults: -1 for actorAnim and
         // effectSpriteId, 0 for effectAnim.
         if (actorAnimText != null && actorAnimText.length() > 0) {
            this.actorAnim = Integer.parseInt(actorAnimText);
         }

         if (effectSpriteText != null && effectSpriteText.length() > 0) {
            this.effectSpriteId = Integer.parseInt(effectSpriteText);
         }

         if (effectAnimText != null && effectAnimText.length() > 0) {
            this.effectAnim = Integer.parseInt(effectAnimText);
         }
      } else if (this.type == '1') {
         // Type '1' reads actorId and targetId as integers, then text.
         this.actorId = Integer.parseInt(StringUtil.next());
         this.targetId = Integer.parseInt(StringUtil.next());
         this.text = StringUtil.next();
      } else if (this.type == '2') {
         this.actorId = Integer.parseInt(StringUtil.next());
         String actorAnimText = StringUtil.next();
         String effectSpriteText = StringUtil.next();
         String effectAnimText = StringUtil.next();
         if (actorAnimText != null && actorAnimText.length() > 0) {
            this.actorAnim = Integer.parseInt(actorAnimText);
         }

         if (effectSpriteText != null && effectSpriteText.length() > 0) {
            this.effectSpriteId = Integer.parseInt(effectSpriteText);
         }

         if (effectAnimText != null && effectAnimText.length() > 0) {
            this.effectAnim = Integer.parseInt(effectAnimText);
         }

         // For type '2' the animation fields come before label, mark and text, unlike type '0' where
         // they come after.
         this.label = StringUtil.next();
         this.mark = StringUtil.next();
         this.text = StringUtil.next();
      } else if (this.type == '3') {
         // Type '3' reads actorId and targetId, then the three optional animation fields, and
         // finally text.
         this.actorId = Integer.parseInt(StringUtil.next());
         this.targetId = Integer.parseInt(StringUtil.next());
         String actorAnimText = StringUtil.next();
         String effectSpriteText = StringUtil.next();
         String effectAnimText = StringUtil.next();
         if (actorAnimText != null && actorAnimText.length() > 0) {
            this.actorAnim = Integer.parseInt(actorAnimText);
         }

         if (effectSpriteText != null && effectSpriteText.length() > 0) {
            this.effectSpriteId = Integer.parseInt(effectSpriteText);
         }

         if (effectAnimText != null && effectAnimText.length() > 0) {
            this.effectAnim = Integer.parseInt(effectAnimText);
         }

         this.text = StringUtil.next();
      } else if (this.type == '4') {
         // Types '4', '5' and '6' read only actorId after the start tick.
         this.actorId = Integer.parseInt(StringUtil.next());
      } else if (this.type == '5') {
         this.actorId = Integer.parseInt(StringUtil.next());
      } else if (this.type == '6') {
         this.actorId = Integer.parseInt(StringUtil.next());
      } else if (this.type == '7') {
         // Type '7' reads text, then extra, which must be an integer.
         this.text = StringUtil.next();
         this.extra = Integer.parseInt(StringUtil.next());
      } else if (this.type == '8') // 起始时刻的逗号之后的全部内容为文本
      {
         // The text is everything after the start tick's comma, so it can include
         // further commas.
         this.text = line.substring(line.indexOf(",", 8) + 1);
      } else if (this.type == 'e') {
         // Types 'e' and 'h' take the rest of the line as text, like '8'. If no comma follows
         // index 8, indexOf returns -1 and substring(0) yields the whole line.
         this.text = line.substring(line.indexOf(",", 8) + 1);
      } else if (this.type == 'h') {
         this.text = line.substring(line.indexOf(",", 8) + 1);
      } else if (this.type == 'a') {
         String actorAnimText = StringUtil.next();
         String effectSpriteText = StringUtil.next();
         String effectAnimText = StringUtil.next();
         if (actorAnimText != null && actorAnimText.length() > 0) {
            this.actorAnim = Integer.parseInt(actorAnimText);
         }

         if (effectSpriteText != null && effectSpriteText.length() > 0) {
            this.effectSpriteId = Integer.parseInt(effectSpriteText);
         }

         if (effectAnimText != null && effectAnimText.length() > 0) {
            this.effectAnim = Integer.parseInt(effectAnimText);
         }

         // For type 'a' the animation fields come first, then actorId and cellSize, which must both be
         // present integers.
         this.actorId = Integer.parseInt(StringUtil.next());
         this.cellSize = Integer.parseInt(StringUtil.next());
      } else if (this.type == 'b') {
         String actorAnimText = StringUtil.next();
         String effectSpriteText = StringUtil.next();
         String effectAnimText = StringUtil.next();
         if (actorAnimText != null && actorAnimText.length() > 0) {
            this.actorAnim = Integer.parseInt(actorAnimText);
         }

         if (effectSpriteText != null && effectSpriteText.length() > 0) {
            this.effectSpriteId = Integer.parseInt(effectSpriteText);
         }

         if (effectAnimText != null && effectAnimText.length() > 0) {
            this.effectAnim = Integer.parseInt(effectAnimText);
         }

         // Type 'b' reads the three optional animation fields, then horizontal and vertical
         // alignment, which default to 33 and 39 when empty.
         this.alignH = parseAlignH(StringUtil.next());
         this.alignV = parseAlignV(StringUtil.next());
      } else if (this.type == 'c') // 无额外参数
      {
      } else if (this.type == 's') {
         // Type 's' reads text, then the two alignments with the same 33 and 39 defaults.
         this.text = StringUtil.next();
         this.alignH = parseAlignH(StringUtil.next());
         this.alignV = parseAlignV(StringUtil.next());
      } else if (this.type == 'z') {
         // Type 'z' reads actorId and text; an empty text stays as "".
         this.actorId = Integer.parseInt(StringUtil.next());
         this.text = StringUtil.next();
         if (this.text != null && "".equals(this.text)) {
         }
      } else if (this.type == 'x') {
         // Type 'x' reads actorId, two alignments with defaults, an integer extra, and a string
         // tag.
         this.actorId = Integer.parseInt(StringUtil.next());
         this.alignH = parseAlignH(StringUtil.next());
         this.alignV = parseAlignV(StringUtil.next());
         this.extra = Integer.parseInt(StringUtil.next());
         this.tag = StringUtil.next();
      } else if (this.type == 'r') // 数值为空时取 -1
      {
         String valueText = StringUtil.next();
         if (valueText != null && !"".equals(valueText)) {
            this.actorId = Integer.parseInt(valueText);
         } else {
            this.actorId = -1;
         }

         // For type 'r', extra has no default and must be an integer.
         this.extra = Integer.parseInt(StringUtil.next());
      } else if (this.type == 'y') // 第三个参数为 "m" 时文本存入 mark，否则存入 label
      {
         this.actorId = Integer.parseInt(StringUtil.next());
         String tokenText = StringUtil.next();
         // The third field is only compared, never stored; equals is called on it, so it must be
         // non-null. Example: "5,hi,m" stores "hi" in mark, and "5,hi,x" stores it in label.
         if (StringUtil.next().equals("m")) {
            this.mark = tokenText;
         } else {
            this.label = tokenText;
         }
      } else if (this.type == 'q') {
         // Type 'q' gets no default of 33, so an empty field throws NumberFormatException.
         this.alignH = Integer.parseInt(StringUtil.next());
      }

      // For every type, an empty label or mark becomes null, including values left over from an
      // earlier parse.
      if ("".equals(this.label)) {
         this.label = null;
      }

      if ("".equals(this.mark)) {
         this.mark = null;
      }
   }

   /**
    * 解析水平参数（为空时默认 33）
    */
   private static int parseAlignH(String s) {
      // Both null and "" give 33, "12" gives 12, and non-numeric text throws.
      return s != null && !"".equals(s) ? Integer.parseInt(s) : 33;
   }

   /**
    * 解析垂直参数（为空时默认 39）
    */
   private static int parseAlignV(String s) {
      // Same rule as the horizontal helper, with a default of 39.
      return s != null && !"".equals(s) ? Integer.parseInt(s) : 39;
   }
}

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SellHandler implements Screen {
	private MenuPanel2 sellMenu;
	public String sellPrefix, menuPrefix, commandSpec, title;
	private String maxCount;
	public int[] itemIds, itemCounts;
	private boolean numberInput;
	public String selection;

	public final byte handleMessages(Vector itemList) {
		return 0;
	}

	public final byte handleCommand(String cmd) {
		if (cmd.startsWith("sells ")) {
			if (cmd.equals("sells ?")) {
				Game.input.screenStack.removeElement(sellMenu);
				Game.input.currentScreen = null;
				return 1;
			}
			char mode = cmd.charAt(cmd.length() - 1);
			int itemId = Integer
					.parseInt(cmd.substring(6, cmd.lastIndexOf(' ')));
			switch (mode) {
			// all
			case 'a':
				numberInput = false;
				setItemCount(itemId, -1);
				break;
			// count input
			case 'n':
				Game.messageQueue.addElement("<input(num)(x:\u001Bselln " + itemId
						+ " )>请输入数量：");
				break;
			// none
			case 'x':
				numberInput = false;
				setItemCount(itemId, 0);
				break;
			// confirm
			case 'o':
				showSellConfirm();
				break;
			}
			return 1;
		}
		if (cmd.startsWith("sellback")) {
			if (!Game.input.screenStack.contains(sellMenu))
				Game.input.screenStack.addElement(sellMenu);
			return 1;
		}
		if (cmd.startsWith("sellsure")) {
			Game.enqueueCommand(selection);
			Game.input.currentScreen = null;
			return 1;
		}
		if (cmd.startsWith("selln ")) {
			int sep = cmd.lastIndexOf(' ');
			int itemId = Integer.parseInt(cmd.substring(6, sep));
			int num = 0;
			if (sep < cmd.length() - 1 && !cmd.endsWith("back")) {
				try {
					num = Integer.parseInt(cmd.substring(sep + 1));
				} catch (final Exception error) {
				}
				numberInput = true;
				setItemCount(itemId, num);
			}
			return 1;
		}
		return (byte) ((cmd.startsWith("sell")) ? 1 : 0);
	}

	public final void parseMenu(String data) {
		int start = data.indexOf(">");
		int i = 5;
		while (i > 0 && i < start) {
			if (data.startsWith("(x:", i)) {
				sellPrefix = data.substring(i + 3, data.indexOf(')', i));
			} else if (data.startsWith("(c:", i)) {
				commandSpec = data.substring(i, data.indexOf(')', i) + 1);
			} else if (data.startsWith("(h:", i)) {
				this.title = data.substring(i + 3, data.indexOf(41, i));
			} else if (data.startsWith("(n:", i)) {
				this.maxCount = data.substring(i + 3, data.indexOf(41, i));
			}
			i = data.indexOf(')', i) + 1;
		}
		if (commandSpec != null) {
			data = "<menu(x:\u001Bsells )" + menuPrefix + commandSpec + ">"
					+ data.substring(start + 1);
			sellMenu = Game.input.openScreen(data, true);
			int count = sellMenu.items.size() - sellMenu.headerCount;
			itemIds = new int[count];
			itemCounts = new int[count];
			for (i = 0; i < count; i++) {
				MenuItem item = (MenuItem) sellMenu.items.elementAt(i
						+ sellMenu.headerCount);
				int afterDot = item.text.indexOf('.') + 1;
				item.text = item.text.substring(0, afterDot) + "\t\u000164\t"
						+ item.text.substring(afterDot) + "\u0018z";
				item.offsetY += 16;
				itemIds[i] = Integer.parseInt(item.code);
			}
		}
		if (sellPrefix == null) {
			sellPrefix = "sell ";
		}
	}

	private void setItemCount(int itemId, int count) {
		if (!numberInput || count != 0) {
			for (int index = 0; index < itemIds.length; index++) {
				if (itemId == itemIds[index]) {
					itemCounts[index] = count;
					MenuItem item = (MenuItem) sellMenu.items
							.elementAt(sellMenu.headerCount + index);
					StringBuffer buffer = new StringBuffer(item.text);
					buffer.setCharAt(item.text.indexOf('.') + 3,
							(count == 0) ? '6' : '3');
					item.text = buffer.toString();
					break;
				}
			}
		} else {
			Game.messageQueue.addElement("<pmg>输入数量不正确，请重新输入！");
		}
		if (!Game.input.screenStack.contains(sellMenu)) {
			Game.input.screenStack.addElement(sellMenu);
		}
	}

	private void showSellConfirm() {
		String header;
		if (this.title == null) {
			header = "<pmg(c:[\u001Bsellsure]{ok}确定|[\u001Bsellback]{del}返回)>您要卖出以下物品:\u001A";
		} else {
			header = "<pmg(c:[\u001Bsellsure]{ok}确定|[\u001Bsellback]{del}返回)>"
					+ this.title + ":\u001A";
		}
		StringBuffer text = new StringBuffer(header);
		StringBuffer cmdBuffer = new StringBuffer(sellPrefix);
		boolean notEmpty = false;
		for (int index = 0; index < this.itemIds.length; index++) {
			if (itemCounts[index] != 0) {
				MenuItem item = (MenuItem) sellMenu.items.elementAt(sellMenu.headerCount + index);
				int endIndex = item.text.indexOf('\u0018');
				if (endIndex > 0) {
					text.append(item.text.substring(0, endIndex));
				} else {
					text.append(item.text);
				}
				text.append(" ");
				if (itemCounts[index] < 0) {
					text.append("全部");
				} else {
					text.append(itemCounts[index]);
				}
				text.append("\u001A");
				cmdBuffer.append(itemIds[index]).append(",")
						.append(itemCounts[index]).append(";");
				notEmpty = true;
			}
		}
		if (!notEmpty) {
			text.delete(0, text.length());
			text
					.append("<pmg(c:null|[\u001Bsellback]{del}返回)>您选择物品的数量为0,请重新选择");
		}
		
		//选取的物品种类数不能超过上限（默认20）
		int countKind = 0;  
		int maxItem = 20;
		for (byte i = 0; i < this.itemCounts.length; i++) {
			if (itemCounts[i] != 0) {
				countKind ++;
			}
		}
		if(maxCount != null){
			maxItem = Byte.parseByte(maxCount);
		}
		if(countKind > maxItem){
			Game.messageQueue.addElement("<pmg(c:null|[\u001Bsellback]{del}返回)>对不起,您一次最多只可以选择20种道具！请重新选择！");
		}else{
			Game.messageQueue.addElement(text.toString());
		}
		
		cmdBuffer.deleteCharAt(cmdBuffer.length() - 1);
		selection = cmdBuffer.toString();
	}

	public final int handleKey(int keyCode) {
		return keyCode;
	}

	public final void render(Graphics g) {
	}

	public final int[] handlePointer(int[] keys) {
		return null;
	}
}

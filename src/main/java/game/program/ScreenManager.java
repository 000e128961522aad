package game.program;

import game.program.screen.ActionScreen;

import javax.microedition.lcdui.Form;

/**
 * Singleton holding at most one Form and the screen index it was opened for. StarGun.startApp
 * redisplays this Form on resume.
 */
public final class ScreenManager {
	// 单例实例
	private static ScreenManager INSTANCE = new ScreenManager();
	
	// 当前表单
	private Form form = null;
	
	// 屏幕索引
	private int screenIndex;

	/**
	 * 获取单例实例
	 */
	public static ScreenManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 获取当前表单
	 */
	public final Form getForm() {
		return form;
	}

	/**
	 * 显示表单
	 * @param form 要显示的表单
	 * @param screenIndex 屏幕索引
	 */
	public final void show(Form form, int screenIndex) {
		// 如果表单为null，直接返回
		if (form == null) {
			// A null form is ignored, and the previous form and index are kept.
			return;
		}
		
		// 保存表单引用和屏幕索引
		this.form = form;
		this.screenIndex = screenIndex;
		
		// 显示表单
		StarGun.getDisplay().setCurrent(form);
	}

	/**
	 * 关闭表单并返回游戏主屏幕
	 * @param callOnClose 是否调用onClose方法
	 */
	public final void goBack(boolean callOnClose) {
		// 如果需要调用onClose且表单不为null
		if (callOnClose && form != null) {
			try {
				// 获取对应的ActionScreen并调用onClose
				ActionScreen actionScreen = 
					(ActionScreen) StarGun.gameCanvas.getScreen(this.screenIndex);
				// If the lookup or cast throws, the exception is printed. The reset and the return
				// to gameCanvas still happen.
				if (actionScreen != null) {
					actionScreen.onClose();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// 重置状态
		reset();
		
		// 返回游戏主屏幕
		StarGun.getDisplay().setCurrent(StarGun.gameCanvas);
	}

	/**
	 * 重置状态，清空表单和屏幕索引
	 */
	public final void reset() {
		// 重置屏幕索引
		screenIndex = 0;
		
		// 清空表单
		form = null;
	}
}

/*
 * Walks from a controller's package up through each parent, loading that package's package-info
 * class and reading @Module; the first hit wins. The single shared instance holds no state.
 */
package com.tf.quickdev.mvc;

import com.tf.quickdev.mvc.anno.Module;

/**
 * 由包上的@Module得出控制器的视图路径和URL路径
 */
public class ControllerViewAndUrlPathManager {

	private static final ControllerViewAndUrlPathManager instance = new ControllerViewAndUrlPathManager();

	public static ControllerViewAndUrlPathManager getInstance() {
		return instance;
	}

	/**
	 * @return {视图路径, URL路径}：所在包或最近的上级包上@Module的viewPath，及 "/" + viewPath + "/"；没有@Module时为 {"", "/"}
	 */
	public String[] getPathInfo(Class controllerClass) {
		String packageName = controllerClass.getPackageName();
		while (!packageName.isEmpty()) {
			try {
				// initialize=false reads the annotation without running static initialisers, and
				// the controller's own class loader is used.
				Module module = Class.forName(packageName + ".package-info", false, controllerClass.getClassLoader()).getAnnotation(Module.class);
				if (module != null) {
					return new String[] { module.viewPath(), "/" + module.viewPath() + "/" };
				}
			} catch (ClassNotFoundException e) {
				// 该包没有package-info，继续找上级包
			}
			int dotIndex = packageName.lastIndexOf('.');
			// E.g. a.b.c goes to a.b, then a, then "", which ends the loop.
			packageName = dotIndex == -1 ? "" : packageName.substring(0, dotIndex);
		}
		return new String[] { "", "/" };
	}
}

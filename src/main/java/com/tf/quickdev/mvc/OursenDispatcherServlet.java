/*
 * init stores each public @Url method of every @Controller bean, with its bean, in a static map
 * keyed by the controller's URL path plus the annotation value. service looks up the request's
 * servlet path plus path info there and answers 404 when it is unmapped, or 403 when a required
 * security check fails. Otherwise it binds each parameter from the request, invokes the handler
 * and writes a non-null result as JSON. The map is filled only in init and is read on every
 * request.
 */
package com.tf.quickdev.mvc;

import com.tf.quickdev.mvc.anno.Attr;
import com.tf.quickdev.mvc.anno.Controller;
import com.tf.quickdev.mvc.anno.Para;
import com.tf.quickdev.mvc.anno.SessionAttr;
import com.tf.quickdev.mvc.anno.Url;
import com.tf.quickdev.security.SecurityOperationManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONSerializer;

import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 把请求交给@Controller的@Url方法，先做权限检查，结果以JSON写出
 */
public class OursenDispatcherServlet extends HttpServlet {

	//url -> {控制器bean, 处理方法}
	private static final Map<String, Object[]> mappingMap = new HashMap<String, Object[]>();

	private SecurityOperationManager securityOperationManager;

	/**
	 * Returns the live map rather than a copy, so changes made through it affect dispatch.
	 */
	public static Map getMappingMap() {
		return mappingMap;
	}

	@Override
	public void init() throws ServletException {
		WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
		securityOperationManager = ctx.getBean("securityOperationManager", SecurityOperationManager.class);
		for (Object controller : ctx.getBeansWithAnnotation(Controller.class).values()) {
			Class controllerClass = controller.getClass();
			// Index 1 is the URL path, e.g. "/securitymanage/", so @Url("DeleteRole.ajax") maps to
			// /securitymanage/DeleteRole.ajax.
			String urlPath = ControllerViewAndUrlPathManager.getInstance().getPathInfo(controllerClass)[1];
			for (Method method : controllerClass.getMethods()) {
				Url url = method.getAnnotation(Url.class);
				if (url != null) {
					// A later method with the same full URL replaces the earlier entry.
					mappingMap.put(urlPath + url.value(), new Object[] { controller, method });
				}
			}
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String command = RequestUtils.getRequestCommand(request);
		Object[] handler = mappingMap.get(command);
		if (handler == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The check runs only for commands the manager marks as needing one.
		if (securityOperationManager.isNeedSecurityCheck(command) && !securityOperationManager.checkRequestValidity(request)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// Must come before the first parameter read below, or the body is decoded with the
		// container's default charset.
		request.setCharacterEncoding("UTF-8");
		Method method = (Method) handler[1];
		Parameter[] parameters = method.getParameters();
		Object[] args = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			args[i] = bindParameter(parameters[i], request);
		}
		Object result;
		try {
			result = method.invoke(handler[0], args);
		} catch (IllegalAccessException | InvocationTargetException e) {
			// Unwrapping reports the handler's own exception instead of the reflection wrapper.
			throw new ServletException(e.getCause() == null ? e : e.getCause());
		}
		response.setContentType("application/json;charset=UTF-8");
		if (result != null) {
			response.getWriter().write(JSONSerializer.toJSON(result).toString());
		}
	}

	private Object bindParameter(Parameter parameter, HttpServletRequest request) {
		Class type = parameter.getType();
		if (type == HttpServletRequest.class) {
			return request;
		}
		if (parameter.isAnnotationPresent(Para.class)) {
			return request.getParameter(parameter.getAnnotation(Para.class).value());
		}
		if (parameter.isAnnotationPresent(SessionAttr.class)) {
			return request.getSession().getAttribute(parameter.getAnnotation(SessionAttr.class).value());
		}
		if (parameter.isAnnotationPresent(Attr.class)) {
			String name = parameter.getAnnotation(Attr.class).value();
			Object value = request.getAttribute(name);
			return value != null ? value : request.getSession().getAttribute(name);
		}
		if (type == Map.class) {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
				String[] values = entry.getValue();
				// Single values become a String and repeated ones stay a String[]: a=1&b=2&b=3
				// gives {a="1", b=["2","3"]}.
				paramMap.put(entry.getKey(), values.length == 1 ? values[0] : values);
			}
			return paramMap;
		}
		if (type == String.class) {
			// getName() gives the source name only when the code is compiled with -parameters;
			// otherwise it is arg0, arg1 and so on.
			return request.getParameter(parameter.getName());
		}
		// Needs a no-arg constructor; the binder then sets the bean properties whose names match
		// request parameters.
		Object bean = BeanUtils.instantiateClass(type);
		new ServletRequestDataBinder(bean).bind(request);
		return bean;
	}
}

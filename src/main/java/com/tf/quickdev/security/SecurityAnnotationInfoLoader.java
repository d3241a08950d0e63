/*
 * Gathers security metadata from controller classes into three static collections: the URLs that
 * need checks, URL to operation name, and operation name to URL set. For each class, load(Class)
 * reads the @Security operations and the single @SecurityOperation. It splits comma-separated URLs
 * and prefixes each with the class's path from ControllerViewAndUrlPathManager. load(Map) runs
 * that over all beans and returns the collections themselves, which accumulate across calls.
 */
package com.tf.quickdev.security;

import com.tf.common.util.lang.ArrayUtils;
import com.tf.quickdev.mvc.ControllerViewAndUrlPathManager;
import com.tf.quickdev.security.anno.Operation;
import com.tf.quickdev.security.anno.Security;
import com.tf.quickdev.security.anno.SecurityOperation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//保存@SecurityOperation，@Security等注解信息的类
public class SecurityAnnotationInfoLoader {
	/**
	 * Static and shared by all calls; nothing here clears them, so a second load adds onto the
	 * first.
	 */
	static Set<String> securityCheckUrlSet = new HashSet<>();
	static Map<String, String> url2OperationNameMap = new HashMap<>();
	static Map<String, Set> operationName2UrlMap = new HashMap<>();

	/**
	 * 放入操作名称和Url的对应关系
	 * @param optName
	 * @param urlSet
	 */
	public static void putOperationAndUrlInfo(String optName, Set<String> urlSet) {
		// An existing set for the name is merged in place; otherwise the given set object itself
		// is stored and later merges add to it.
		Set<String> oldUrlSet = operationName2UrlMap.get(optName);
		if(oldUrlSet != null) {
			oldUrlSet.addAll(urlSet);
		}else {
			operationName2UrlMap.put(optName, urlSet);
		}
		for(Iterator iterator = urlSet.iterator();iterator.hasNext();){
			String url = (String)iterator.next();
			// A URL listed under two operations keeps the name of the last one put.
			url2OperationNameMap.put(url, optName);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static void load(Class currClass) {
		// Index 1 of the path info is prefixed to every annotation URL; for prefix "/a" and url
		// "/x,/y" the stored URLs are "/a/x" and "/a/y".
		String urlPath = ControllerViewAndUrlPathManager.getInstance().getPathInfo(currClass)[1];
		if (currClass.isAnnotationPresent(Security.class)){
			Operation[] operationAnnoArr = ((Security)currClass.getAnnotation(Security.class)).value();
			for (int i=0; i<operationAnnoArr.length; i++){
				// Names are trimmed but URLs are not, so a space after a comma stays part of the
				// next URL.
				String operationName = operationAnnoArr[i].name().trim();
				String url = operationAnnoArr[i].url();
				Set<String> processUrlSet = new HashSet<>();
				//合并url和urls
				String[] annoUrlArr = ArrayUtils.combine(operationAnnoArr[i].urls(), new String[]{url});
				for (int j=0; j<annoUrlArr.length; j++) {
					String currAnnoUrl = annoUrlArr[j];
					if (currAnnoUrl.contains(",") == true) {
						//如果url中有逗号，则以逗号作为分隔符，分开多个url
						String[] urlArr = currAnnoUrl.split(",");
						for (int k=0; k<urlArr.length; k++) {
							processUrlSet.add(urlPath + urlArr[k]);
						}
					}else {
						processUrlSet.add(urlPath + currAnnoUrl);
					}
				}
				
				SecurityAnnotationInfoLoader.putOperationAndUrlInfo(operationName, processUrlSet);
				securityCheckUrlSet.addAll(processUrlSet);
			}
		}
		// Checked independently of @Security, so a class with both contributes URLs from both.
		if (currClass.isAnnotationPresent(SecurityOperation.class)) {
			SecurityOperation securityOperation = (SecurityOperation)currClass.getAnnotation(SecurityOperation.class);
			String operationName = securityOperation.name().trim();
			String url = securityOperation.url();
			Set<String> processUrlSet = new HashSet<>();
			//合并url和urls
			String[] annoUrlArr = ArrayUtils.combine(securityOperation.urls(), new String[]{url});
			
			for (int j=0; j<annoUrlArr.length; j++) {
				String currAnnoUrl = annoUrlArr[j];
				if (currAnnoUrl.contains(",") == true) {
					//如果url中有逗号，则以逗号作为分隔符，分开多个url
					String[] urlArr = currAnnoUrl.split(",");
					for (int k=0; k<urlArr.length; k++) {
						processUrlSet.add(urlPath + urlArr[k]);
					}
				}else {
					processUrlSet.add(urlPath + currAnnoUrl);
				}
			}
			
			SecurityAnnotationInfoLoader.putOperationAndUrlInfo(operationName, processUrlSet);
			securityCheckUrlSet.addAll(processUrlSet);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object[] load(Map<String, Object> controllerBeanMap) {
		Set<Map.Entry<String, Object>> ctrlBeanEntrySet = controllerBeanMap.entrySet();
		for (Map.Entry<String, Object> ctrlBeanEntry : ctrlBeanEntrySet) {
			// The annotations are read from the bean's runtime class.
			Class currClass = ctrlBeanEntry.getValue().getClass();
			SecurityAnnotationInfoLoader.load(currClass);
		}
		
		// These are the live static collections, in the positional order init expects.
		return new Object[] {securityCheckUrlSet, url2OperationNameMap, operationName2UrlMap};
	}
}

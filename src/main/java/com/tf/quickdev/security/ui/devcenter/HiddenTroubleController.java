/*
 * Reports mismatches between menu configuration rows and the registered security operations, each
 * as an Ajax list. Two reports read the active menu rows from MenuDao.getMenuInfoList, whose
 * forcing_function and optional_function columns hold comma-separated operation names, and compare
 * them with the operation names known to SecurityOperationManager. The other two work only from
 * the operation names and their URL sets, and one of these also checks each URL against the
 * dispatcher's mapping map. Each handler builds a fresh list per request and keeps no state
 * between calls, so the handlers can run in any order.
 */
package com.tf.quickdev.security.ui.devcenter;

import com.tf.common.util.lang.ArrayUtils;
import com.tf.common.util.lang.StringUtils;
import com.tf.quickdev.mvc.OursenDispatcherServlet;
import com.tf.quickdev.mvc.anno.Ajax;
import com.tf.quickdev.mvc.anno.Controller;
import com.tf.quickdev.mvc.anno.Url;
import com.tf.quickdev.security.SecurityOperationManager;
import com.tf.quickdev.security.ui.securitymanage.menu.MenuDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

@Controller
public class HiddenTroubleController {

    @Resource
    private MenuDao menuAndFunctionDao;

    @Resource
    SecurityOperationManager securityOperationManager;


    /**
     * Returns one map per non-blank function name on an active menu that isExistOperation rejects,
     * with keys notExistFunction, menuId and menuTitle. A name referenced by several menus, or
     * twice in one menu, yields one entry per reference.
     */
    @SuppressWarnings("unchecked")
    @Url(value = "NotExistFunctionList.ajax")
    @Ajax
    public List notExistFunctionList() {

        List menuInfoList = menuAndFunctionDao.getMenuInfoList();
        List notExistFunctionList = new ArrayList();
        for (int i = 0; i < menuInfoList.size(); i++) {
            Map menuInfoMap = (Map) menuInfoList.get(i);
            // null2Str guards the nullable columns. Splitting an empty string gives one empty
            // element, which the blank check below skips.
            String[] forcingFunctionStrArr = StringUtils.null2Str(menuInfoMap.get("forcing_function")).split(",");
            String[] optionalFunctionStrArr = StringUtils.null2Str(menuInfoMap.get("optional_function")).split(",");
            String menuId = (String) menuInfoMap.get("menu_id");
            String menuTitle = (String) menuInfoMap.get("menu_title");

            // Forcing and optional names are checked alike, so an entry does not record which
            // column the name came from.
            String[] allFunctionArr = ArrayUtils.combine(forcingFunctionStrArr, optionalFunctionStrArr);
            for (int j = 0; j < allFunctionArr.length; j++) {
                // The blank test runs first, so empty pieces such as those from "a,,b" or ",a" are
                // never looked up.
                if (!allFunctionArr[j].trim().equals("") && !securityOperationManager.isExistOperation(allFunctionArr[j])) {
                    Map notExistFunctionHiddenTroubleMap = new HashMap();
                    notExistFunctionHiddenTroubleMap.put("notExistFunction", allFunctionArr[j]);
                    notExistFunctionHiddenTroubleMap.put("menuId", menuId);
                    notExistFunctionHiddenTroubleMap.put("menuTitle", menuTitle);
                    notExistFunctionList.add(notExistFunctionHiddenTroubleMap);

                }

            }
        }
        return notExistFunctionList;
    }

    /**
     * Finds URLs claimed by more than one operation by inverting the operation-to-URL sets into
     * URL-to-operation sets. Each URL whose set holds two or more names is reported as a map of
     * url and comma-joined functionNames. For example, A with {x.ajax} and B with {x.ajax, y.ajax}
     * report x.ajax with A and B, and y.ajax is left out. Output order follows HashMap iteration
     * and is unspecified.
     */
    @SuppressWarnings("unchecked")
    @Url(value = "NotUniqueUrlList.ajax")
    @Ajax
    public List notUniqueUrlList() {

        String[] functionNameArr = securityOperationManager.getAllOperationName();
        Map<String, Set> name2UrlMap = securityOperationManager.getOperationName2UrlMap();
        Map<String, Set> url2NameMap = new HashMap();
        for (int i = 0; i < functionNameArr.length; i++) {
            Set urlSet = name2UrlMap.get(functionNameArr[i]);
            Iterator iterator = urlSet.iterator();
            while (iterator.hasNext()) {
                String url = (String) iterator.next();
                Set functionNameSet = url2NameMap.get(url);
                // The URL's name set is created on first sighting, so later operations with the
                // same URL add to that set.
                if (functionNameSet == null) {
                    functionNameSet = new HashSet();
                    url2NameMap.put(url, functionNameSet);
                }
                functionNameSet.add(functionNameArr[i]);

            }

        }
        List notUniqueUrlList = new ArrayList();

        for (Map.Entry<String, Set> entry : url2NameMap.entrySet()) {
            if (entry.getValue().size() > 1) {
                String funcNameCommaStr = StringUtils.makeCommaStr(entry.getValue());
                Map notUniqueUrlMap = new HashMap();
                notUniqueUrlMap.put("url", entry.getKey());
                notUniqueUrlMap.put("functionNames", funcNameCommaStr);
                notUniqueUrlList.add(notUniqueUrlMap);
            }

        }
        return notUniqueUrlList;
    }

    /**
     * get security operation list whose reference url need be not exist in framework
     *
     * @return security operation list
     */
    @SuppressWarnings("unchecked")
    @Url(value = "ReferenceNotExistUrlSecurityOperationList.ajax")
    @Ajax
    public List referenceNotExistUrlSecurityOperationList() {

        String[] functionNameArr = securityOperationManager.getAllOperationName();
        Map<String, Set> name2UrlMap = securityOperationManager.getOperationName2UrlMap();
        // Keys of the dispatcher's mapping map are the URLs it can route. Each operation URL
        // missing from them becomes its own operationName/url entry, so an operation with two
        // unmapped URLs appears twice.
        Map mappingMap = OursenDispatcherServlet.getMappingMap();

        List referenceNotExistUrlSecurityOperationList = new ArrayList();
        for (int i = 0; i < functionNameArr.length; i++) {
            Set urlSet = name2UrlMap.get(functionNameArr[i]);
            Iterator iterator = urlSet.iterator();
            while (iterator.hasNext()) {
                String url = (String) iterator.next();
                if (!mappingMap.containsKey(url)) {
                    Map tempMap = new HashMap();
                    tempMap.put("operationName", functionNameArr[i]);
                    tempMap.put("url", url);
                    referenceNotExistUrlSecurityOperationList.add(tempMap);

                }
            }
        }
        return referenceNotExistUrlSecurityOperationList;
    }


    /**
     * get security operation names which no menu references
     *
     * @return unused operation name list
     */
    @SuppressWarnings("unchecked")
    @Url(value = "NotUsingFunctionNameList.ajax")
    @Ajax
    public List notUsingFunctionNameList() {
        List menuInfoList = menuAndFunctionDao.getMenuInfoList();
        String[] functionNameArr = securityOperationManager.getAllOperationName();

        // Collects every non-blank name that either function column of any active menu references;
        // the Set drops repeats.
        Set usingFunctionNameSet = new HashSet();
        for (int i = 0; i < menuInfoList.size(); i++) {
            Map menuInfoMap = (Map) menuInfoList.get(i);
            String[] forcingFunctionStrArr = StringUtils.null2Str(menuInfoMap.get("forcing_function")).split(",");
            String[] optionalFunctionStrArr = StringUtils.null2Str(menuInfoMap.get("optional_function")).split(",");
            String[] allFunctionArr = ArrayUtils.combine(forcingFunctionStrArr, optionalFunctionStrArr);
            for (int j = 0; j < allFunctionArr.length; j++) {
                if (!allFunctionArr[j].trim().equals("")) {
                    usingFunctionNameSet.add(allFunctionArr[j]);
                }
            }
        }
        // Unreferenced names are kept in the order getAllOperationName returns them.
        List notUsingFunctionNameList = new ArrayList();
        for (int i = 0; i < functionNameArr.length; i++) {
            if (!usingFunctionNameSet.contains(functionNameArr[i])) {
                notUsingFunctionNameList.add(functionNameArr[i]);
            }

        }

        return notUsingFunctionNameList;
    }
}

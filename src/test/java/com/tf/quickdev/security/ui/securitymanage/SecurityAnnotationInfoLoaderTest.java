/*
 * Checks that SecurityAnnotationInfoLoader reads both @Security and @SecurityOperation. It splits
 * the comma lists in url and urls, trims operation names and prefixes each URL with
 * /securitymanage/.
 */
package com.tf.quickdev.security.ui.securitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.quickdev.security.SecurityAnnotationInfoLoader;
import com.tf.quickdev.security.anno.Operation;
import com.tf.quickdev.security.anno.Security;
import com.tf.quickdev.security.anno.SecurityOperation;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SecurityAnnotationInfoLoaderTest {

	@Security({ @Operation(name = " 查看 ", url = "A.ajax,B.ajax", urls = { "C.ajax" }) })
	static class SecuredController {
	}

	@SecurityOperation(name = "导出", url = "E.ajax", urls = { "F.ajax,G.ajax" })
	static class OperationController {
	}

	@Test
	void loadsBothAnnotationsUnderTheModuleUrlPath() {
		// The class form is loaded first, yet its 查看 entry appears in the map form's result, so
		// the loader's results accumulate across calls.
		SecurityAnnotationInfoLoader.load(SecuredController.class);
		Object[] result = SecurityAnnotationInfoLoader.load(Map.of("operationController", new OperationController()));

		// result[2] maps a trimmed name to its URL set, result[1] maps a URL to its operation
		// name, and result[0] is a set of URLs.
		Map name2Urls = (Map) result[2];
		assertEquals(Set.of("/securitymanage/A.ajax", "/securitymanage/B.ajax", "/securitymanage/C.ajax"), name2Urls.get("查看"));
		assertEquals(Set.of("/securitymanage/E.ajax", "/securitymanage/F.ajax", "/securitymanage/G.ajax"), name2Urls.get("导出"));
		assertEquals("导出", ((Map) result[1]).get("/securitymanage/G.ajax"));
		assertTrue(((Set) result[0]).containsAll(Set.of("/securitymanage/A.ajax", "/securitymanage/G.ajax")));
	}
}

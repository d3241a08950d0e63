/*
 * Starts the module once per test class in embedded Jetty from src/main/webapp, logs the
 * administrator in, and provides helpers that create roles and users through the module's own
 * handlers. Browser wraps an HttpClient with its own cookie store, so each instance keeps a
 * separate session, and posts UTF-8 form bodies to the running server. Subclasses share the static
 * server, context, JdbcTemplate and admin browser.
 */
package com.tf.quickdev.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the module in embedded Jetty from src/main/webapp with its web.xml, over the seeded
 * database and Redis, with the administrator logged in.
 */
public abstract class WebTestSupport {
	protected static Server server;
	protected static WebApplicationContext ctx;
	protected static JdbcTemplate jdbc;
	protected static Browser admin;

	@BeforeAll
	static void startModule() throws Exception {
		// Port 0 picks any free port; call reads the actual port from the first connector.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first class loading lets the webapp use the test classpath's classes, so beans
		// from ctx match the types the test refers to.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		ctx = WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext());
		jdbc = ctx.getBean(JdbcTemplate.class);
		admin = new Browser();
		// Fails the whole class early unless the administrator login reports isOk true.
		assertEquals(true, admin.login("admin", "admin123").get("isOk"));
	}

	@AfterAll
	static void stopModule() throws Exception {
		server.stop();
	}

	protected static String unique(String prefix) {
		// The nanoTime suffix keeps names distinct across tests and runs on the shared database.
		return prefix + System.nanoTime();
	}

	/** Creates a role through SaveNewRoleInfo.ajax and returns its id. */
	protected static String createRole(String name) throws Exception {
		return admin.json("/securitymanage/SaveNewRoleInfo.ajax", "name", name, "description", "", "state", "Y").getString("id");
	}

	/** Creates a user through SaveNewUserInfo.ajax, holding the given role if any, and returns its id. */
	protected static String createUser(String loginName, String password, String roleId) throws Exception {
		JSONObject reply = admin.json("/securitymanage/SaveNewUserInfo.ajax", "login_name", loginName, "true_name", loginName,
				"password", password, "state", "Y", "role_id", roleId, "remark", "", "department_id", "", "org_id", "");
		assertEquals(true, reply.get("isOk"), reply.toString());
		// The id is read back by login name, which must therefore be unique.
		return jdbc.queryForObject("select user_id from FW_SYS_USER where login_name=?", String.class, loginName);
	}

	/** A client with its own cookie jar, as one browser. */
	public static class Browser {
		private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		private final String loginToken = unique("token");

		public HttpResponse<String> call(String path, String... nameValues) throws Exception {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < nameValues.length; i += 2) {
				// Only values are encoded and names go as given: ("id", "1 2") gives id=1+2; an
				// odd count throws on the missing value.
				form.append(form.length() == 0 ? "" : "&").append(nameValues[i]).append('=')
						.append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
			}
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
					.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
					.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
			return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		}

		public String body(String path, String... nameValues) throws Exception {
			HttpResponse<String> response = call(path, nameValues);
			// A non-200 reply fails the test, with the path and body in the message.
			assertEquals(200, response.statusCode(), path + ": " + response.body());
			return response.body();
		}

		public JSONObject json(String path, String... nameValues) throws Exception {
			return JSONObject.fromObject(body(path, nameValues));
		}

		public JSONArray list(String path, String... nameValues) throws Exception {
			return JSONArray.fromObject(body(path, nameValues));
		}

		public JSONObject login(String userName, String password) throws Exception {
			// The session cookie this reply sets is kept by the client's CookieManager for later
			// calls.
			return json("/securitymanage/UserLogin.ajax", "username", userName, "password", password, "loginToken", loginToken);
		}
	}
}

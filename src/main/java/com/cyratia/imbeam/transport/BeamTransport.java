/*
 * Wraps the service's REST API under /api/v1 behind typed calls for members, messages, accounts,
 * image previews and push registrations. Each public call builds a request through one of the
 * private get, delete, put, post, postJSON or postImageForPreview helpers. Every helper hands the
 * request to processResponse, which adds Basic authentication, sends it over one shared HTTP
 * client and returns the body as text. mapToClass then turns that text into model objects with a
 * single shared Jackson mapper. Which credentials are sent depends on the session field, so login
 * must be followed by setSession before member-scoped calls authenticate as that member.
 */
package com.cyratia.imbeam.transport;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.Business;
import com.cyratia.imbeam.transport.model.FamilyMember;
import com.cyratia.imbeam.transport.model.ImagePreview;
import com.cyratia.imbeam.transport.model.Invitation;
import com.cyratia.imbeam.transport.model.Message;
import com.cyratia.imbeam.transport.model.MessageWrapper;
import com.cyratia.imbeam.transport.model.Session;
import com.cyratia.imbeam.transport.model.Spirit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class BeamTransport {
	private static final String TAG = BeamTransport.class.getCanonicalName();
	public static final String SCHEME = "https";
	public static final String HOST = "api.service.example";
	private static final int PORT = 443; 
	private static final String USER = "YOUR_API_USER";
	private static final String PASSWORD = "YOUR_API_PASSWORD";

	private static final String PREFIX = "/api/v1";
	public static final String URI_PREFIX = SCHEME + "://" + HOST + ":" + PORT + PREFIX;
	private DefaultHttpClient httpClient;
	
	/**
	 * Null until setSession is called; while null, processResponse falls back to the fixed
	 * USER/PASSWORD credentials.
	 */
	private Session session;
	
	private ObjectMapper mapper;
	
	/**
	 * The mapper must exist before any request is made; the HTTP client is built with the app
	 * version in its User-Agent. NON_EMPTY leaves null or empty properties out of JSON bodies, and
	 * dates go out as text rather than epoch numbers.
	 */
	public BeamTransport(final String versionName) {
		mapper = new ObjectMapper();
	    doHttpSetup(versionName);
	    mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
	    mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
	}
	
	public void setSession(final Session session) {
		this.session = session;
	}
	
	public Session getSession() {
		return session;
	}
	
	/**
	 * Sends the query "q[email_eq]=<address>" and keeps only the first member of the returned
	 * array, or null when the array is empty.
	 */
	public FamilyMember search(final String emailAddress) {
		List<FamilyMember> result = Arrays.asList(mapToClass(get("/family_members.json", String.format("q[email_eq]=%s", emailAddress)), FamilyMember[].class));
		if (result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}
	
	public ArrayList<Spirit> getSpirits() {
		// String.format with true yields the query "public=true".
		return new ArrayList<Spirit>(Arrays.asList(mapToClass(get("/spirits.json", String.format("public=%s", true)), Spirit[].class)));
	}
	
	public ArrayList<Business> getBusinesses() {
		return new ArrayList<Business>(Arrays.asList(mapToClass(get("/businesses.json", String.format("public=%s", true)), Business[].class)));
	}
	
	public FamilyMember getFamilyMember(long id) {
		return mapToClass(get(String.format("/family_members/%d.json", id)), FamilyMember.class);
	}
	
	/**
	 * The page number goes out as a query such as "page=2"; each call returns one page of the
	 * array the server sends.
	 */
	public List<FamilyMember> getDescendants(long id, int page) {
		return Arrays.asList(mapToClass(get(String.format("/family_members/%d/descendants.json", id), String.format("page=%d", page)), FamilyMember[].class));
	}
	
	public List<FamilyMember> getAncestors(long id) {
		return Arrays.asList(mapToClass(get(String.format("/family_members/%d/ancestors.json", id)), FamilyMember[].class));
	}
	
	public List<Message> getMessages(long ambassadorId) {
		// The reply is an object wrapping the list rather than a bare array, so it is read into
		// MessageWrapper and unwrapped.
		MessageWrapper wrapper = mapToClass(get(String.format("/family_members/%d/messages.json", ambassadorId)), MessageWrapper.class);
		return wrapper.getMessages();
	}
	
	public Message getMessage(long ambassadorId, long messageId) {
		return mapToClass(get(String.format("/family_members/%d/messages/%d.json", ambassadorId, messageId)), Message.class);
	}
	
	public void deleteMessage(long ambassadorId, long messageId) {
		// Unlike the reads, the path has no ".json" suffix; the JSON Accept header still asks for
		// a JSON reply.
		delete(String.format("/family_members/%d/messages/%d", ambassadorId, messageId));
	}
	
	public void markMessageRead(long ambassadorId, long messageId) {
		// An empty map is serialised as "{}", so the PUT carries no fields and the path alone
		// identifies the change.
		Map<String, Object> params = new HashMap<String, Object>();
		put(String.format("/family_members/%d/messages/%d", ambassadorId, messageId), params);
	}
	
	public void setGCMKey(long memberId, String registrationKey) {
		// Sent form-encoded by post(), so values are flattened with toString into registration_id
		// and device_type fields.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("registration_id", registrationKey);
		params.put("device_type", "android");
		post(String.format("/family_members/%d/push_notification_registrations", memberId), params);
	}
	
	public void unregisterGCMKey(String registrationKey) {
		delete(String.format("/push_notification_registrations/%s", registrationKey));
	}
	
	/**
	 * Runs with whatever credentials are current, and it does not store the result; the caller
	 * must pass it to setSession.
	 */
	public Session login(String email, String password) {
		Session session = null;
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("password", password);
		session = mapToClass(post("/family_member_sessions", params), Session.class);
		// The email is copied in because processResponse uses session email and token as the Basic
		// user name and password.
		session.setEmail(email);
		return session;
	}
	
	public BeamAccount createAccount(BeamAccount account) {
		// Sent as JSON such as {"member": {...}, "source_name": "consumer app"}, with the account
		// object serialised by the shared mapper.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("member", account);
		params.put("source_name", "consumer app");

		return mapToClass(postJSON("/family_members", params), BeamAccount.class);
	}
	
	public BeamAccount lookupAccount(long id) {
		String service = "/family_members/" + id;
		return mapToClass(get(service), BeamAccount.class);
	}
	
	public FamilyMember resetPasswordRequest(String email) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		return mapToClass(post("/reset_password", params), FamilyMember.class);
	}
	
	public BeamAccount verifyAccount(long id, String firstName, String lastName, String postal, String birthday, String country) {
		String service = "/family_members/" + id;
        try {
		// Built here instead of through put() because this PUT must be form-encoded with
		// member[...] keys, while put() sends JSON.
		URI uri = new URI(SCHEME, null, HOST, PORT, PREFIX + service, null, null);
		HttpPut put = new HttpPut(uri);
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("member[first_name]", firstName));
        postParams.add(new BasicNameValuePair("member[last_name]", lastName));
        postParams.add(new BasicNameValuePair("member[postal]", postal));
        postParams.add(new BasicNameValuePair("member[country]", country));
        postParams.add(new BasicNameValuePair("member[birthday]", birthday));
	    UrlEncodedFormEntity params = new UrlEncodedFormEntity(postParams);
        put.setEntity(params);
        return mapToClass(processResponse(put), BeamAccount.class);
        } catch (URISyntaxException e) {
        	throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
        	throw new RuntimeException(e);
        }
	}
	
	public BeamAccount changePassword(long id, String password) {
		String service = "/family_members/" + id;
        try {
		URI uri = new URI(SCHEME, null, HOST, PORT, PREFIX + service, null, null);
		HttpPut put = new HttpPut(uri);
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("member[password]", password));
	    // Only the password field is sent, so the server receives a one-field form update.
	    UrlEncodedFormEntity params = new UrlEncodedFormEntity(postParams);
        put.setEntity(params);
        return mapToClass(processResponse(put), BeamAccount.class);
        } catch (URISyntaxException e) {
        	throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
        	throw new RuntimeException(e);
        }
	}
	
	public BeamAccount updateAccount(BeamAccount account) {
		String service = "/family_members/" + account.getId();
        try {
		URI uri = new URI(SCHEME, null, HOST, PORT, PREFIX + service, null, null);
		HttpPut put = new HttpPut(uri);
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("member[email]", account.getEmail()));
        postParams.add(new BasicNameValuePair("member[postal]", account.getPostalCode()));
        postParams.add(new BasicNameValuePair("member[address_line1]", account.getAddressLine1()));
        postParams.add(new BasicNameValuePair("member[address_line2]", account.getAddressLine2()));
        postParams.add(new BasicNameValuePair("member[city]", account.getCity()));
        postParams.add(new BasicNameValuePair("member[country]", account.getCountry()));
        postParams.add(new BasicNameValuePair("member[state]", account.getState()));
        postParams.add(new BasicNameValuePair("member[bio]", account.getBio()));
        // Numeric ids are turned into text with String.valueOf so they fit the form's string
        // values.
        postParams.add(new BasicNameValuePair("member[spirit_id]", String.valueOf(account.getSpiritId())));
        postParams.add(new BasicNameValuePair("member[business_id]", String.valueOf(account.getBusinessId())));
        postParams.add(new BasicNameValuePair("member[gender]", account.getGender()));
        // The password pair is added only when a non-empty password is set, so an update without
        // one sends no password field at all.
        if (account.getPassword() != null && account.getPassword().length() > 0) {
        	postParams.add(new BasicNameValuePair("member[password]", account.getPassword()));
        }
	    UrlEncodedFormEntity params = new UrlEncodedFormEntity(postParams);
        put.setEntity(params);
        return mapToClass(processResponse(put), BeamAccount.class);
        } catch (URISyntaxException e) {
        	throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
        	throw new RuntimeException(e);
        }
	}
	
	public ImagePreview processPreview(File file) {
		// Uploads the file as multipart and maps the JSON reply to an ImagePreview.
		return mapToClass(postImageForPreview("/image_previews.json", file), ImagePreview.class);
	}
	
	public ImagePreview getImagePreview(long id) {
		return mapToClass(get(String.format("/image_previews/%d.json", id)), ImagePreview.class);
	}
	
	public BeamAccount acceptImage(long memberId, long previewId) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The PUT body is "{}"; the member and preview ids in the path carry the request.
		return mapToClass(put(String.format("/family_members/%d/accept_images/%d", memberId, previewId), params), BeamAccount.class);
	}
	
	public Invitation getInvitation() {
		// Reads the member id from the session, so setSession must have been called first or this
		// throws before any request is sent.
		return mapToClass(post(String.format("/family_members/%d/invites", session.getFamilyMemberId()), new HashMap<String, Object>()), Invitation.class);
	}

	private String get(String service) {
		return get(service, null);
	}
	
	private String get(String service, String queryString) {
		String getData = null;
        try {
		// The multi-argument URI constructor quotes characters that are illegal in a path or
		// query; with a null query no "?" part is added.
		URI uri = new URI(SCHEME, null, HOST, PORT, PREFIX + service, queryString, null);
		Log.d(TAG, "Requesting " + uri.toString());
		HttpGet get = new HttpGet(uri);
		get.setHeader("Accept", "application/json");
		getData = processResponse(get);
	} catch (URISyntaxException e) {
		throw new RuntimeException(e);
	}
	return getData;
	}
	
	private String delete(String service) {
		String deleteData = null;
        try {
		URI uri = new URI(SCHEME, null, HOST, PORT, PREFIX + service, null, null);
		Log.d(TAG, "Requesting " + uri.toString());
		HttpDelete delete = new HttpDelete(uri);
		delete.setHeader("Accept", "application/json");
		deleteData = processResponse(delete);
	} catch (URISyntaxException e) {
		throw new RuntimeException(e);
	}
	return deleteData;
	}
	
	/**
	 * Serialises params to JSON with the shared mapper and sends it as the PUT body. IOException
	 * covers both the mapper write and the entity's encoding.
	 */
	private String put(String service, Object params) {
		String putData = null;
        try {
            URI uri = new URI(SCHEME, null, HOST, PORT, PREFIX + service, null, null);
            HttpPut put = new HttpPut(uri);
            put.setHeader("Content-Type", "application/json");
            StringWriter data = new StringWriter();
            mapper.writeValue(data, params);
        	StringEntity se = new StringEntity(data.toString());
        	put.setEntity(se);
            putData = processResponse(put);
        } catch (URISyntaxException e) {
        	throw new RuntimeException(e);
        } catch (IOException e) {
        	throw new RuntimeException(e);
        }
		return putData;		
	}
	
	private String postImageForPreview(String service, File image) {
        String postData = null;
        try {
        	URI uri = new URI(SCHEME, null, HOST, PORT, PREFIX + service, null, null);
        	HttpPost post = new HttpPost(uri);
        	// BROWSER_COMPATIBLE mode writes part headers the way browsers do; the file goes in
        	// the field named image_preview[raw_image].
        	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        	entity.addPart("image_preview[raw_image]", new FileBody(image));
    		post.setEntity(entity);
    		postData = processResponse(post);
        } catch (URISyntaxException e) {
        	throw new RuntimeException(e);
        }
        return postData;
		
	}
	
	private String post(String service, Map<String, Object> params) {
        String postData = null;
        try {
        	URI uri = new URI(SCHEME, null, HOST, PORT, PREFIX + service, null, null);
        	HttpPost post = new HttpPost(uri);
    		// Form-encodes the map into the request body; the URI carries no query string.
    		setEntity(params, post);
    		postData = processResponse(post);
        } catch (URISyntaxException e) {
        	throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
        	throw new RuntimeException(e);
        }
        return postData;
	}
	
	/**
	 * Same flow as put() but with POST, used when the body holds nested objects that a flat form
	 * cannot express.
	 */
	private String postJSON(String service, Map<String, Object> params) {
        String postData = null;
        try {
        	URI uri = new URI(SCHEME, null, HOST, PORT, PREFIX + service, null, null);
        	Log.d(TAG, "Requesting " + uri.toString());
        	HttpPost post = new HttpPost(uri);
            post.setHeader("Content-Type", "application/json");
            StringWriter data = new StringWriter();
            mapper.writeValue(data, params);
        	StringEntity se = new StringEntity(data.toString());
        	post.setEntity(se);
            postData = processResponse(post);
        } catch (IOException e) {
        	throw new RuntimeException(e);
        } catch (URISyntaxException e) {
        	throw new RuntimeException(e);
        }
        return postData;
	}
	
	/**
	 * Each value's toString becomes the form value, so values must be non-null. Only keys are
	 * logged, keeping values such as passwords out of the log.
	 */
	private void setEntity(Map<String, Object> data, HttpEntityEnclosingRequestBase request) throws UnsupportedEncodingException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> param : data.entrySet()) {
        	Log.d(TAG, param.getKey());
			nameValuePairs.add(new BasicNameValuePair(param.getKey(), param.getValue().toString()));
		}
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	}
	
	/**
	 * Adds a Basic Authorization header up front, so no challenge round trip happens, then sends
	 * the request and reads the whole body. The body is read before the status is checked so that
	 * a non-2xx reply still carries the server's text into TransportException. A 204 reply, for
	 * example, yields "".
	 */
	private String processResponse(HttpUriRequest request) {
		String content = null;
		try {
			UsernamePasswordCredentials creds;
			// A session sends its email and token as user and password; without one, the fixed
			// class credentials are used.
			if (session != null) {
				creds = new UsernamePasswordCredentials(session.getEmail(), session.getToken());
			} else {
				creds = new UsernamePasswordCredentials(USER, PASSWORD);
				Log.d(TAG, "Session information is null, using default credentials");
			}
			request.addHeader(new BasicScheme().authenticate(creds, request));
			// Set here as well as in get and delete, so every call asks for JSON whichever helper
			// built the request.
			request.setHeader("Accept", "application/json");

			HttpResponse response = httpClient.execute(request);
			HttpEntity responseEntity = response.getEntity();
			// A reply without a body, such as 204 No Content, has no entity and reads as empty.
			byte[] bytes = new byte[0];
			if (responseEntity != null) {
				InputStream inputStream = responseEntity.getContent();
				bytes = copyStream(inputStream);
			}
			content = new String(bytes);
			Log.d(TAG, "Status Code: " + response.getStatusLine().getStatusCode());
			// Any status outside 200 to 299, such as 404 or 500, is thrown with its code and body;
			// 2xx replies return the body.
			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() > 299) {
				throw new TransportException(content, response.getStatusLine().getStatusCode());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (AuthenticationException e) {
			throw new RuntimeException(e);
		}
		return content;
		}
	
	 /**
	  * Reads 1024-byte chunks until read returns -1 and collects them, so bodies of any length are
	  * kept whole.
	  */
	 private byte[] copyStream(InputStream input) throws IOException
	    {
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = input.read(buf, 0, 1024)) != -1) {
	            bos.write(buf, 0, len);
	        }
	        return bos.toByteArray();
	    }
	
	/**
	 * Shuts down an existing client's connection manager before replacing it, so repeated setup
	 * does not leave pooled connections open.
	 */
	private void doHttpSetup(String versionName) {
		   if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
				}
				httpClient = null;
			

				HttpParams params = new BasicHttpParams();
				
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

				// Expect: 100-continue is turned off, so request bodies are sent at once instead
				// of waiting for an interim reply.
				HttpProtocolParams.setUseExpectContinue(params, false);

				HttpProtocolParams.setUserAgent(params, "I'm Beam " + versionName + " (Android)");

				// Both connecting and waiting for data time out after 60000 ms.
				HttpConnectionParams.setConnectionTimeout(params, 60000);
				HttpConnectionParams.setSoTimeout(params, 60000);

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme(SCHEME, SSLSocketFactory.getSocketFactory(), PORT));

				// The thread-safe manager lets this single client serve calls from several threads
				// at once.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
				httpClient = new DefaultHttpClient(ccm, params);

				httpClient.setParams(params);
				
				// The value passed is 60 * 500 = 30000.
				httpClient.setKeepAliveStrategy(new FallbackConnectionKeepAliveStrategy(60 * 500));
	}
	
	/**
	 * Declared as an inner class, so each instance needs an enclosing BeamTransport. HTTP failures
	 * carry the reply body as the message and the status as the code.
	 */
	public class TransportException extends RuntimeException {
		private int statusCode;
		
		public TransportException(String details, int statusCode) {
			super(details);
			this.statusCode = statusCode;
		}

		/**
		 * Used for mapping failures; getCode then returns 0 because statusCode is never set.
		 */
		public TransportException(Throwable throwable) {
			super(throwable);
		}

		public int getCode() {
			return statusCode;
		}
	}

	/**
	 * Any Jackson read failure is rethrown as TransportException with code 0, so callers can catch
	 * a single exception type for both HTTP and parsing errors.
	 */
	public <T> T mapToClass(String data, Class<T> clazz) {
		try {
			return mapper.readValue(data, clazz);
		} catch (IOException e) {
			throw new TransportException(e);
		}
	}
	
	public static boolean isValidEmail(String email) {
		String EMAIL_REGEX = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
		Pattern regex = Pattern.compile(EMAIL_REGEX);
		Matcher matcher = regex.matcher(email);
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}
	
	
}

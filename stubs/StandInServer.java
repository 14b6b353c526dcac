/*
 * Stand-in for a MongoDB server, for tests and tries: an in-memory mongo-java-server that listens on
 * 127.0.0.1, port from the system property standin.port (default 27017). It answers SCRAM-SHA-1
 * authentication (saslStart/saslContinue) for the users in standin.users ("user:password,...",
 * default localuser:localuser) and starts with the database SampleTravelData loaded from the JSON
 * file stubs/SampleTravelData.json (standin.data overrides the path). In aggregate pipelines it turns
 * mongo-java-server's $dayOfWeek (Monday=1) into MongoDB's (Sunday=1), and a $lookup with let and a
 * pipeline ending in $match on $expr into a form that mongo-java-server runs.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class StandInServer extends MemoryBackend {
	private static final String DATABASE = "SampleTravelData";
	/**
	 * Every user gets a fixed 4096 iterations here, while MongoDB uses the iteration count stored
	 * with each user (10000 by default for SCRAM-SHA-1).
	 */
	private static final int ITERATIONS = 4096;
	private static MongoServer server;

	private final Map<String, String> users = new HashMap<>();
	private final Map<Integer, Conversation> conversations = new ConcurrentHashMap<>();
	private final AtomicInteger lastConversationId = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();

	/** State of one SCRAM conversation between saslStart and the last saslContinue. */
	private static class Conversation {
		String nonce;
		String authMessage;
		byte[] saltedPassword;
		boolean proved;
	}

	public StandInServer(String userSetting) {
		for (String entry : userSetting.split(",")) {
			int colon = entry.indexOf(':');
			users.put(entry.substring(0, colon).trim(), entry.substring(colon + 1));
		}
	}

	public static synchronized void start() throws IOException {
		int port = Integer.getInteger("standin.port", 27017);
		server = new MongoServer(new StandInServer(System.getProperty("standin.users", "localuser:localuser")));
		server.bind("127.0.0.1", port);
		String json = Files.readString(Paths.get(System.getProperty("standin.data", "stubs/SampleTravelData.json")));
		org.bson.Document collections = org.bson.Document.parse(json);
		try (MongoClient client = new MongoClient("127.0.0.1", port)) {
			for (String name : collections.keySet()) {
				client.getDatabase(DATABASE).getCollection(name).insertMany(collections.getList(name, org.bson.Document.class));
			}
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.shutdownNow();
			server = null;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
		System.out.println("Stand-in MongoDB server listening on 127.0.0.1:" + Integer.getInteger("standin.port", 27017));
		Thread.currentThread().join();
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		// SASL commands are answered whatever databaseName is, unlike MongoDB, which checks the
		// credentials stored in the named authentication database.
		if (command.equalsIgnoreCase("saslStart")) {
			return saslStart(query);
		}
		if (command.equalsIgnoreCase("saslContinue")) {
			return saslContinue(query);
		}
		if (command.equalsIgnoreCase("aggregate")) {
			query.put("pipeline", uncorrelatedLookups((List<?>) sundayFirst(query.get("pipeline"))));
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	/** Copies lists and documents, passing each copied value, innermost first, through change. */
	private static Object rewrite(Object value, UnaryOperator<Object> change) {
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object item : (List<?>) value) {
				list.add(rewrite(item, change));
			}
			return change.apply(list);
		}
		if (value instanceof Document) {
			Document document = new Document();
			for (Map.Entry<String, Object> entry : ((Document) value).entrySet()) {
				document.put(entry.getKey(), rewrite(entry.getValue(), change));
			}
			return change.apply(document);
		}
		return change.apply(value);
	}

	/** mongo-java-server numbers $dayOfWeek Monday=1..Sunday=7, MongoDB Sunday=1..Saturday=7: shift it. */
	private static Object sundayFirst(Object value) {
		return rewrite(value, node -> node instanceof Document && ((Document) node).containsKey("$dayOfWeek")
				? new Document("$arrayElemAt", Arrays.asList(Arrays.asList(0, 2, 3, 4, 5, 6, 7, 1), node))
				: node);
	}

	/**
	 * mongo-java-server loses a $lookup's let variables after a $project in its pipeline. A $lookup
	 * whose pipeline ends in a $match on $expr becomes an uncorrelated $lookup on the stages before
	 * it, then $addFields keeping the joined documents for which that $expr holds.
	 */
	private static List<Object> uncorrelatedLookups(List<?> pipeline) {
		List<Object> stages = new ArrayList<>();
		for (Object stage : pipeline) {
			Document lookup = (Document) ((Document) stage).get("$lookup");
			List<?> subPipeline = lookup == null ? null : (List<?>) lookup.get("pipeline");
			Object last = subPipeline == null || subPipeline.isEmpty() ? null : subPipeline.get(subPipeline.size() - 1);
			Object match = last instanceof Document ? ((Document) last).get("$match") : null;
			if (lookup == null || !lookup.containsKey("let") || !(match instanceof Document) || !((Document) match).containsKey("$expr")) {
				stages.add(stage);
				continue;
			}
			String as = (String) lookup.get("as");
			stages.add(new Document("$lookup", new Document("from", lookup.get("from"))
					.append("pipeline", new ArrayList<>(subPipeline.subList(0, subPipeline.size() - 1))).append("as", as)));
			Object condition = joinedCondition(((Document) match).get("$expr"), (Document) lookup.get("let"));
			stages.add(new Document("$addFields", new Document(as, new Document("$filter",
					new Document("input", "$" + as).append("as", "joined").append("cond", condition)))));
		}
		return stages;
	}

	/** In the $match's $expr, $$variable becomes its let value and $field the joined document's $$joined.field. */
	private static Object joinedCondition(Object value, Document let) {
		return rewrite(value, node -> {
			if (!(node instanceof String) || !((String) node).startsWith("$")) {
				return node;
			}
			String path = (String) node;
			return path.startsWith("$$") ? let.get(path.substring(2)) : "$$joined." + path.substring(1);
		});
	}

	/** Client first message "n,,n=user,r=clientNonce"; answers "r=nonce,s=salt,i=iterations". */
	private Document saslStart(Document query) {
		String clientFirst = payload(query);
		String bare = clientFirst.substring(clientFirst.indexOf(',', clientFirst.indexOf(',') + 1) + 1);
		Map<String, String> fields = fields(bare);
		String user = fields.getOrDefault("n", "").replace("=2C", ",").replace("=3D", "=");
		String password = users.get(user);
		// Only SCRAM-SHA-1 is accepted here; MongoDB also offers SCRAM-SHA-256.
		if (!"SCRAM-SHA-1".equals(query.get("mechanism")) || password == null || fields.get("r") == null) {
			return authenticationFailed();
		}
		Conversation conversation = new Conversation();
		// A new random salt is made at each saslStart, so the same user sees a different salt at
		// every login. MongoDB instead sends the salt stored with the user.
		byte[] salt = randomBytes(16);
		conversation.nonce = fields.get("r") + Base64.getEncoder().encodeToString(randomBytes(24));
		conversation.saltedPassword = saltedPassword(user, password, salt);
		String serverFirst = "r=" + conversation.nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		conversation.authMessage = bare + "," + serverFirst;
		int conversationId = lastConversationId.incrementAndGet();
		conversations.put(conversationId, conversation);
		return reply(conversationId, serverFirst, false);
	}

	/** Client final message "c=biws,r=nonce,p=proof"; checks the proof and answers "v=serverSignature". */
	private Document saslContinue(Document query) {
		int conversationId = ((Number) query.get("conversationId")).intValue();
		Conversation conversation = conversations.remove(conversationId);
		if (conversation == null) {
			return authenticationFailed();
		}
		if (conversation.proved) {
			return reply(conversationId, "", true);
		}
		String clientFinal = payload(query);
		Map<String, String> fields = fields(clientFinal);
		int proofStart = clientFinal.lastIndexOf(",p=");
		if (proofStart < 0 || !conversation.nonce.equals(fields.get("r"))) {
			return authenticationFailed();
		}
		String authMessage = conversation.authMessage + "," + clientFinal.substring(0, proofStart);
		byte[] storedKey = digest("SHA-1", hmac(conversation.saltedPassword, "Client Key"));
		// ClientProof = ClientKey XOR ClientSignature, so XOR-ing the signature back gives ClientKey
		byte[] clientKey = Base64.getDecoder().decode(fields.get("p"));
		byte[] clientSignature = hmac(storedKey, authMessage);
		if (clientKey.length != clientSignature.length) {
			return authenticationFailed();
		}
		for (int i = 0; i < clientKey.length; i++) {
			clientKey[i] ^= clientSignature[i];
		}
		if (!MessageDigest.isEqual(digest("SHA-1", clientKey), storedKey)) {
			return authenticationFailed();
		}
		byte[] serverSignature = hmac(hmac(conversation.saltedPassword, "Server Key"), authMessage);
		conversation.proved = true;
		conversations.put(conversationId, conversation);
		return reply(conversationId, "v=" + Base64.getEncoder().encodeToString(serverSignature), false);
	}

	private static String payload(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> fields(String message) {
		Map<String, String> fields = new HashMap<>();
		for (String field : message.split(",")) {
			if (field.length() > 1 && field.charAt(1) == '=') {
				fields.put(field.substring(0, 1), field.substring(2));
			}
		}
		return fields;
	}

	private static Document reply(int conversationId, String payload, boolean done) {
		return new Document("conversationId", conversationId)
				.append("done", done)
				.append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)))
				.append("ok", 1.0);
	}

	private static Document authenticationFailed() {
		return new Document("ok", 0.0)
				.append("errmsg", "Authentication failed.")
				.append("code", 18)
				.append("codeName", "AuthenticationFailed");
	}

	private byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	/** MongoDB's SCRAM-SHA-1 password: PBKDF2-HMAC-SHA1 over hex(MD5(user:mongo:password)). */
	private static byte[] saltedPassword(String user, String password, byte[] salt) {
		String digested = HexFormat.of().formatHex(digest("MD5", (user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
		try {
			PBEKeySpec spec = new PBEKeySpec(digested.toCharArray(), salt, ITERATIONS, 160);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}

// Stand-in for the house web service (SysOpen_V2.asmx) that web login, web scenes and the web camera
// list call over SOAP 1.1. Like an ASMX service it takes the operation from the SOAPAction header
// (its namespace + name) and the parameters from the body, and answers ValidateHouseAll,
// ShowAllSceneMode, ControlScene and EquipmentDatas from its data file (house.txt describes the
// format); any other action gets a SOAP fault with status 500. It prints each call.
// Run: java stubs/devices/HouseService.java PORT DATAFILE
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class HouseService {

	private static final String NS = "http://www.brirolor.net/";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private final HttpServer server;
	/** The data file's records in order, and the element name of each. */
	private final List<Map<String, String>> records = new ArrayList<>();
	private final List<String> kinds = new ArrayList<>();

	public HouseService(int port, String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.startsWith("[")) {
				kinds.add(line.substring(1, line.indexOf(']')));
				records.add(new LinkedHashMap<>());
			} else if (!line.startsWith("#") && line.contains("=")) {
				records.get(records.size() - 1).put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/WebService/SysOpen_V2.asmx", this::handle);
		server.createContext("/TC-U9Sit/WebService/SysOpen_v2.asmx", this::handle);
	}

	public static void main(String[] a) throws IOException {
		new HouseService(Integer.parseInt(a[0]), a[1]).start();
		System.out.println("house web service on port " + a[0]);
	}

	public void start() {
		server.start();
	}

	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		String action = String.valueOf(x.getRequestHeaders().getFirst("SOAPAction"));
		// The header is compared as it stands, so a SOAPAction in quotes, as SOAP 1.1 writes it
		// and ASMX accepts, gets the fault here.
		String method = action.startsWith(NS) ? action.substring(NS.length()) : "";
		Map<String, String> params = new HashMap<>();
		String result;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node body = factory.newDocumentBuilder().parse(x.getRequestBody()).getElementsByTagNameNS(ENV, "Body").item(0);
			// Parameters are taken by local name in any namespace, while ASMX binds only elements
			// in the service namespace and leaves other parameters null.
			for (Node n : children(children(body).get(0))) {
				params.put(n.getLocalName(), n.getTextContent());
			}
			result = answer(method, params);
		} catch (Exception e) {
			result = null;
		}
		System.out.println(action + " " + params);
		// Any failure here, such as unreadable XML or an exception in answer, gets this
		// unknown-SOAPAction fault with status 500, whereas ASMX sends a soap:Server fault saying
		// it was unable to process the request.
		String xml = result == null
				? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Server did not recognize the value of HTTP Header SOAPAction: " + action + ".</faultstring></soap:Fault>"
				: "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + result + "</" + method + "Result></" + method + "Response>";
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + xml
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		x.sendResponseHeaders(result == null ? 500 : 200, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The XxxResult's content, or null for an operation this service does not have. */
	private String answer(String method, Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		switch (method) {
		case "ValidateHouseAll":
			// a house is its HouseInfo record and the IPConfig and HouseNetInfo records after it
			for (int i = 0; i < records.size(); i++) {
				Map<String, String> r = records.get(i);
				if (kinds.get(i).equals("HouseInfo") && r.get("HouseLoginName").equals(p.get("loginName"))
						&& r.get("HousePwd").equals(p.get("pwd"))) {
					return sb.append(element(i)).append(element(i + 1)).append(element(i + 2)).toString();
				}
			}
			return "";
		case "ShowAllSceneMode":
		case "EquipmentDatas":
			for (int i : of(method.equals("EquipmentDatas") ? "Equipment" : "Scene", p.get("houseID"))) {
				sb.append(element(i));
			}
			return sb.toString();
		case "ControlScene":
			for (int i : of("Scene", p.get("houseID"))) {
				if (records.get(i).get("SceneID").equals(p.get("sceneID"))) {
					return "1";
				}
			}
			return "0";
		default:
			return null;
		}
	}

	/** Indexes of the records of that kind that belong to the house. */
	private List<Integer> of(String kind, String houseId) {
		List<Integer> found = new ArrayList<>();
		for (int i = 0; i < records.size(); i++) {
			if (kinds.get(i).equals(kind) && records.get(i).get("HouseID").equals(houseId)) {
				found.add(i);
			}
		}
		return found;
	}

	/** A record as an element with a child per property; an empty value gives an empty element. */
	private String element(int i) {
		StringBuilder sb = new StringBuilder("<" + kinds.get(i) + ">");
		for (Map.Entry<String, String> e : records.get(i).entrySet()) {
			String v = e.getValue().replace("&", "&amp;").replace("<", "&lt;");
			sb.append(v.isEmpty() ? "<" + e.getKey() + " />" : "<" + e.getKey() + ">" + v + "</" + e.getKey() + ">");
		}
		return sb.append("</").append(kinds.get(i)).append('>').toString();
	}

	private static List<Node> children(Node parent) {
		List<Node> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add(n);
			}
		}
		return list;
	}
}

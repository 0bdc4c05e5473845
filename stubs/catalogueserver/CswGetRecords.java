/*
 * CSW GetRecords endpoint ({base}/csw) of the metadata catalogue stand-in (test code, not part of the product).
 * Evaluates the OGC filter of the request over the stored ISO 19139 records: And, Or, Not, PropertyIsEqualTo on
 * `keyword` (equal to one of the record's gmd:keyword texts) and the comparisons >=, <=, >, < on `tempextent_begin`
 * (earliest gml:beginPosition) and `tempextent_end` (latest gml:endPosition). Answers GetRecordsResponse/SearchResults
 * with numberOfRecordsMatched, numberOfRecordsReturned and nextRecord (0 on the last page); each MD_Metadata holds the
 * nodes the csw:ElementName paths select (flattened, in request order), or the whole record when none is asked.
 * resultType="hits" returns the count only. A page holds at most PAGE_SIZE records, fewer than the client asks for (servers
 * cap maxRecords), so that paging is always exercised.
 */
package catalogueserver;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class CswGetRecords {
	static final String CSW = "http://www.opengis.net/cat/csw/2.0.2";
	static final int PAGE_SIZE = 2;

	private CswGetRecords() {
	}

	static String answer(Collection<String> records, byte[] body) throws Exception {
		Element request = parse(body).getDocumentElement();
		if (!"GetRecords".equals(request.getLocalName()))
			throw new IllegalArgumentException("GetRecords expected");
		int start = Integer.parseInt(attribute(request, "startPosition", "1"));
		int max = Math.min(PAGE_SIZE, Integer.parseInt(attribute(request, "maxRecords", "10")));
		// An absent resultType gives full results here, whereas CSW 2.0.2 defaults resultType to
		// hits.
		boolean hits = "hits".equals(request.getAttribute("resultType"));
		Set<String> paths = new LinkedHashSet<>();
		Element filter = null;
		// ElementSetName, typeNames and outputSchema are never read, so a brief or summary element
		// set still returns whole records, unlike a CSW server, which trims them.
		for (Element element : descendants(request)) {
			if ("ElementName".equals(element.getLocalName()))
				paths.add(element.getTextContent().trim());
			else if ("Filter".equals(element.getLocalName()))
				filter = children(element).get(0);
		}

		List<Document> matched = new ArrayList<>();
		for (String record : records) {
			Document document = parse(record.getBytes("UTF-8"));
			if (filter == null || matches(filter, document.getDocumentElement()))
				matched.add(document);
		}
		int from = Math.max(start, 1) - 1;
		int to = hits ? from : Math.min(matched.size(), from + max);
		int next = to < matched.size() ? to + 1 : 0;

		Document response = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) response.appendChild(response.createElementNS(CSW, "csw:GetRecordsResponse"));
		root.appendChild(response.createElementNS(CSW, "csw:SearchStatus"));
		Element results = (Element) root.appendChild(response.createElementNS(CSW, "csw:SearchResults"));
		results.setAttribute("numberOfRecordsMatched", Integer.toString(matched.size()));
		results.setAttribute("numberOfRecordsReturned", Integer.toString(Math.max(0, to - from)));
		results.setAttribute("nextRecord", Integer.toString(next));
		for (int i = from; i < to; i++) {
			Element record = matched.get(i).getDocumentElement();
			Element flat = (Element) results.appendChild(response.importNode(record, paths.isEmpty()));
			for (String path : paths)
				for (Node node : select(record, path))
					flat.appendChild(response.importNode(node, true));
		}
		StringWriter writer = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(response), new StreamResult(writer));
		return writer.toString();
	}

	private static boolean matches(Element test, Element record) throws ParseException {
		List<Element> operands = children(test);
		switch (test.getLocalName()) {
			case "And":
				for (Element operand : operands)
					if (!matches(operand, record))
						return false;
				return true;
			case "Or":
				for (Element operand : operands)
					if (matches(operand, record))
						return true;
				return false;
			case "Not":
				return !matches(operands.get(0), record);
			default:
				break;
		}
		String property = operands.get(0).getTextContent().trim();
		String literal = operands.get(1).getTextContent().trim();
		// A matchCase attribute is not read, so keyword equality is always case-sensitive, unlike
		// OGC Filter Encoding, where matchCase="false" makes the comparison ignore case.
		if ("keyword".equals(property) && "PropertyIsEqualTo".equals(test.getLocalName()))
			return keywords(record).contains(literal);
		long value;
		if ("tempextent_begin".equals(property))
			value = time(record, "beginPosition", true);
		else if ("tempextent_end".equals(property))
			value = time(record, "endPosition", false);
		else
			throw new IllegalArgumentException("unsupported property " + property);
		if (value == Long.MIN_VALUE)
			return false;
		long bound = parseTime(literal);
		switch (test.getLocalName()) {
			case "PropertyIsGreaterThanOrEqualTo": return value >= bound;
			case "PropertyIsLessThanOrEqualTo": return value <= bound;
			case "PropertyIsGreaterThan": return value > bound;
			case "PropertyIsLessThan": return value < bound;
			case "PropertyIsEqualTo": return value == bound;
			default: throw new IllegalArgumentException("unsupported test " + test.getLocalName());
		}
	}

	private static Set<String> keywords(Element record) {
		Set<String> keywords = new LinkedHashSet<>();
		NodeList nodes = record.getElementsByTagNameNS("*", "keyword");
		for (int i = 0; i < nodes.getLength(); i++)
			keywords.add(nodes.item(i).getTextContent().trim());
		return keywords;
	}

	/** Earliest begin or latest end of the record's time periods, Long.MIN_VALUE when it has none. */
	private static long time(Element record, String element, boolean earliest) throws ParseException {
		NodeList nodes = record.getElementsByTagNameNS("*", element);
		long result = Long.MIN_VALUE;
		for (int i = 0; i < nodes.getLength(); i++) {
			long time = parseTime(nodes.item(i).getTextContent().trim());
			if (result == Long.MIN_VALUE || (earliest ? time < result : time > result))
				result = time;
		}
		return result;
	}

	/** yyyy-MM-ddTHH:mm:ss with zone +0100, +01:00 or Z. */
	private static long parseTime(String text) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse(text).getTime();
	}

	/** Nodes reached from the record element by a path of element names /p:MD_Metadata/p:a/p:b (prefixes ignored). */
	private static List<Element> select(Element record, String path) {
		String[] steps = path.replaceFirst("^/+", "").split("/");
		List<Element> nodes = new ArrayList<>();
		if (localName(steps[0]).equals(record.getLocalName()))
			nodes.add(record);
		for (int i = 1; i < steps.length; i++) {
			List<Element> next = new ArrayList<>();
			for (Element node : nodes)
				for (Element child : children(node))
					if (localName(steps[i]).equals(child.getLocalName()))
						next.add(child);
			nodes = next;
		}
		return nodes;
	}

	private static String localName(String step) {
		return step.substring(step.indexOf(':') + 1);
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element)
				children.add((Element) node);
		return children;
	}

	private static List<Element> descendants(Element parent) {
		List<Element> all = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < nodes.getLength(); i++)
			all.add((Element) nodes.item(i));
		return all;
	}

	private static String attribute(Element element, String name, String fallback) {
		return element.hasAttribute(name) ? element.getAttribute(name) : fallback;
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}
}

package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Class for managing entitlements data.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvEntitlements {
    /**
     * String buffer size.
     */
    private final static int BUFFER_SIZE = 256;
    
    /**
     * Class representing an element of an entitlement tree.
     */
    @Keep
    @KeepPublicClassMemberNames
    public static final class Element {
        /**
         * Element data.
         */
        private Object value = null;

	/**
	 * Create a new empty element.
	 */
	public Element() {
	}
	
	/**
	 * Create a new element with given data.
	 * @param e element data
	 */
	public Element(Object e) {
	    value = e;
	}
	
	/**
	 * Set the element data.
	 * @param newData new element data.
	 */
	public void setData(Object newData) {
	    value = newData;
	}

	/**
	 * Get the element data.
	 * @return element data.
	 */
	public Object getData() {
	    return value;
	}
	
	/**
	 * Get the decoded name of the element.
	 * @return the decoded element name.
	 */
	public String  getName() {
	    // Feature elements hold the encoded feature String; all other elements hold a Node.
	    if (value instanceof String) {
		return decode((String)value);
	    } else {
		return ((Node)value).getName();
	    }
	}

	/**
	 * Get the decoded source name if the element is a service.
	 * @return the source name, null if the element is not a service.
	 */
	public String getSource() {
	    // kind() is checked before the cast because only Service nodes have a source.
	    if ((value instanceof Node) && (((Node)value).kind() == Node.KIND_SERVICE)) {
		return ((Service)value).getSourceName();
	    } else {
		return null;
	    }
	}

	/**
	 * Get the value associated with some custom attribute.
	 * @param attrib the custom attribute name
	 * @return the value of the custom attribute <code>attrib</code>, null otherwise.
	 */
	public String getAttribute(String attrib) {
	    // Only for node elements: a feature element holds a String and the cast throws
	    // ClassCastException. Returns null if the attribute is absent.
	    return ((Node)value).getAttribute(attrib);
	}

	/**
	 * @inheritDoc
	 */
	public String toString() {
	    if (getSource() != null) {
		// Services print as Type.Source with both parts decoded.
		return getName() + "." + getSource();
	    } else {
		return getName();
	    }
	}
    }

    /**
     * Base class holding the entitlement data shared by queries and responses.
     */
    @Keep
    @KeepPublicClassMemberNames
    public static class CommonData {
	/**
	 * Underlying data table.
	 */
        protected Table table = null;
	
	/**
	 * Constructor.
	 * @param dups Enable <code>services</code> duplication allowed flag
	 */
	public CommonData(boolean dups) {
	    table = new Table(dups);
	}

	/**
	 * Add a new service (alike <code>Type.Source</code>) to the table.
	 * @param s <code>Type</code> value.
	 * @param c <code>Source</code> value.
	 * @return the newly created service element, holding null data in case of error.
	 */
	public Element addService(String s, String c) {
	    // On overflow the table returns null, giving an element with null data; passing it on to
	    // addContainer() or addFeature() yields null or 0 again.
	    return new Element(table.addService(s, c, true));
	}

	/**
	 * Add a new container (alike <code>Type.Source.Container</code>) to the table.
	 * @param s service (<code>Type.Source</code>) the new container attaches to.
	 * @param c <code>Container</code> value.
	 * @return the newly created container element, holding null data in case of error.
	 */
	public Element addContainer(Element s, String c) {
	    // Yields null data when s does not hold a service.
	    return new Element(table.addContainer((Node)s.getData(), c, true));
	}

	/**
	 * Add a new object (alike <code>Type.Source.Container.Object</code>) to the table.
	 * @param c container (<code>Type.Source.Container</code>) the new object attaches to.
	 * @param o <code>Object</code> value.
	 * @return the newly created object element, holding null data in case of error.
	 */
	public Element addObject(Element c, String o) {
	    return new Element(table.addObject((Node)c.getData(), o, true));
	}

	/**
	 * Add a feature element (alike <code>Type.Source.*.*.Feature</code>) to the service node.
	 * @param s service (<code>Type.Source</code>) the feature will attach to.
	 * @param f <code>Feature</code> value.
	 * @return the new table size if successful, 0 otherwise.
	 */
	public int addFeature(Element s, String f) {
	    return table.addFeature((Node)s.getData(), f, true);
	}
	
	/**
	 * Add an arbitrary filtering element (alike <code>attr="value"</code>) to the specified node.
	 * Beware that attribute name and value will be stored after encoding!
	 * @param s node the attribute will attach to.
	 * @param attr filtering element name.
	 * @param value filtering element value.
	 * @return the new table size if successful, 0 otherwise.
	 */
	public int setElementAttribute(Element s, String attr, String value) {
	    return table.setAttribute((Node)s.getData(), attr, value, true);
	}

	/**
	 * Get the current table size, in bytes.
	 * @return the current table size, in bytes.
	 */
	public int getByteSize() {
	    // Counted in encoded characters, separators included, as summed by the add methods.
	    return table.size;
	}
	
	/**
	 * Dump the content of the table in plain text format.
	 * @param buffer prefix prepended to the dump, may be null.
	 * @return the dumped table.
	 */
	public String dump(String buffer) {
	    return table.dump(buffer);
	}

	/**
	 * Dump the content of the table in XML format.
	 * @return the dumped table.
	 */
	public String toXMLString() {
	    return table.toXMLString();
	}

    }

    /**
     * Class representing the query for resolving entitlements.
     */
    @Keep
    @KeepPublicClassMemberNames
    public static final class Query extends CommonData {
	
	/**
	 * Constructor.
	 * @param dups Enable <code>services</code> duplication allowed flag
	 */
	public Query(boolean dups) {
	    super(dups);
	}

	/**
	 * Set the user name to be used for resolving the entitlements query.
	 * Beware that user name will be stored in unencoded format.
	 * @param u user name.
	 */
	public void setUser(String u) {
	    table.user = u;
	}

	/**
	 * Set the data source to be used for resolving the entitlements query.
	 * Beware that data source will be stored in unencoded format.
	 * @param s data source name.
	 */
	public void setEntSource(String s) {
	    table.entSource = s;
	}

	/**
	 * Set the <code>populate</code> flag.
	 * @param p <code>populate</code> flag.
	 */
	public void setPopulate(boolean p) {
	    table.populate = p;
	}

	/**
	 * Get the user name used for resolving the entitlements query.
	 * @return the user name used for resolving the entitlements query.
	 */
	public String getUser() {
	    return table.user;
	}

	/**
	 * Get the data source used for resolving the entitlements query.
	 * @return the data source used for resolving the entitlements query.
	 */
	public String getEntSource() {
	    return table.entSource;
	}

	/**
	 * Get the <code>populate</code> flag value.
	 * @return the <code>populate</code> flag value.
	 */
	public boolean getPopulate() {
	    return table.populate;
	}
	
    }

    /**
     * Class representing the result of an entitlements query.
     */
    @Keep
    @KeepPublicClassMemberNames
    public static final class Response extends CommonData {

	/**
	 * Constructor.
	 * @param dups Enable <code>services</code> duplication allowed flag
	 */
	public Response(boolean dups) {
	    super(dups);
	}
	
    }

    /**
     * Iterator over the elements of an entitlements query or response.
     */
    @Keep
    @KeepPublicClassMemberNames
    public static final class EntitlementsIterator implements Iterator {

	private TreeIterator walker;
	private Element[] elements;

	/**
	 * Constructor from query.
	 * @param q query
	 */
	public EntitlementsIterator(Query q) {
	    walker = new TreeIterator(q.table);
	}

	/**
	 * Constructor from response.
	 * @param r response
	 */
	public EntitlementsIterator(Response r) {
	    walker = new TreeIterator(r.table);
	}

	/**
	 * Constructor from constant string.
	 * @param buffer constant string
	 */
	public EntitlementsIterator(String buffer) {
	    walker = new TreeIterator(buffer);
	}

	/**
	 * @inheritDoc
	 */
	public boolean hasNext() {
	    // hasNext() advances the walker, so it must be called exactly once before each next();
	    // calling it twice skips a combination.
	    return walker.nextFeature();
	}

	/**
	 * @inheritDoc
	 */
	public Object next() {
	    // Returns the walker's own array (service, container, object, feature); its slots are
	    // overwritten as the walk proceeds, so callers must copy what they keep.
	    return walker.getElements();
	}

	/**
	 * @inheritDoc
	 */
	public void remove() {
	}

	/**
	 * Restart the iterator from the first element.
	 */
	public void restart() {
	    walker.reset();
	}
	
	/**
	 * Dump the content of the table.
	 * @param buffer prefix prepended to the dump, may be null.
	 * @return a string dumping the content of the table.
	 */
	public String dump(String buffer) {
	    return walker.dump(buffer);
	}

	/**
	 * Dump the content of the table in XML format.
	 * @return the dumped table.
	 */
	public String toXMLString() {
	    return walker.toXMLString();
	}
    
    }

    /**
     * Encode a string according to SFIL specs.
     * @param str original string
     * @return encoded string
     */
    private static String encode(String str) {
        // The output is built in an array of twice the input length, enough for every char to be
        // escaped.
        char[] res = new char[str.length() * 2];
	int i = 0;
	int j = 0;
	while (j < str.length()) {
	    // Each separator of the dump format becomes '%' plus a digit, so names can hold them
	    // without breaking parse(); "a.b" becomes "a%0b". '%' itself is encoded so decoding stays
	    // unambiguous.
	    switch(str.charAt(j)) {
	    case '%':
		res[i++] = '%';
		res[i++] = '5';
		j++;
		break;
	    case '.':
		res[i++] = '%';
		res[i++] = '0';
		j++;
		break;
	    case '|':
		res[i++] = '%';
		res[i++] = '1';
		j++;
		break;
	    case '=':
		res[i++] = '%';
		res[i++] = '2';
		j++;
		break;
	    case '+':
		res[i++] = '%';
		res[i++] = '3';
		j++;
		break;
	    case '/':
		res[i++] = '%';
		res[i++] = '4';
		j++;
		break;
	    default:
		res[i++] = str.charAt(j++);
		break;
	    }
	}
	return new String(res, 0, i);
    }

    /**
     * Decode a string encoded according to SFIL specs.
     * @param str encoded string
     * @return decoded string
     */
    private static String decode(String str) {
      char[] res = new char[str.length()];
	int i = 0;
	int j = 0;
	while (j < str.length()) {
	    if (str.charAt(j) == '%') {
		switch(str.charAt(j+1)) {
		case '5':
		    res[i++] = '%';
		    j+=2;
		    break;
		case '0':
		    res[i++] = '.';
		    j+=2;
		    break;
		case '1':
		    res[i++] = '|';
		    j+=2;
		    break;
		case '2':
		    res[i++] = '=';
		    j+=2;
		    break;
		case '3':
		    res[i++] = '+';
		    j+=2;
		    break;
		case '4':
		    res[i++] = '/';
		    j+=2;
		    break;
		// An unknown escape copies '%' alone and the next char is then copied normally, so "%9"
		// stays "%9".
		default:
		    res[i++] = str.charAt(j++);
		    break;
		}
	    } else {
		res[i++] = str.charAt(j++);
	    }
	}
	return new String(res, 0, i);
    }

    /**
     * Escape the characters that are special inside XML attribute values.
     * @param str original string
     * @return escaped string
     */
    private static String escapeXml(String str) {
	// Null passes through unchanged.
	if (str == null) {
	    return null;
	}
	StringBuilder sb = new StringBuilder(str.length());
	for (int i = 0; i < str.length(); i++) {
	    char ch = str.charAt(i);
	    switch(ch) {
	    case '&':
		sb.append("&amp;");
		break;
	    case '<':
		sb.append("&lt;");
		break;
	    case '>':
		sb.append("&gt;");
		break;
	    case '"':
		sb.append("&quot;");
		break;
	    case '\'':
		sb.append("&apos;");
		break;
	    default:
		sb.append(ch);
		break;
	    }
	}
	return sb.toString();
    }

    /**
     * Map a string onto a well-formed XML attribute name, replacing the
     * characters that are not allowed in XML names.
     * @param str original string
     * @return XML attribute name
     */
    private static String xmlName(String str) {
	StringBuilder sb = new StringBuilder(str.length());
	for (int i = 0; i < str.length(); i++) {
	    char ch = str.charAt(i);
	    // The first char must be a letter, '_' or ':'; digits, '-' and '.' are only allowed
	    // afterwards, so "1a-b" becomes "_a-b".
	    boolean valid = Character.isLetter(ch) || ch == '_' || ch == ':'
		|| (i > 0 && (Character.isDigit(ch) || ch == '-' || ch == '.'));
	    sb.append(valid ? ch : '_');
	}
	return sb.toString();
    }

    /**
     * Data node.
     */
    private static class Node {
	/**
	 * Service node.
	 */
        public static final int KIND_SERVICE = 0;
	/**
	 * Container node.
	 */
        public static final int KIND_CONTAINER = 1;
	/**
	 * Object node.
	 */
        public static final int KIND_OBJECT = 2;

	/**
	 * Node name.
	 */
	public String name;
	/**
	 * Node attributes.
	 */
        public HashMap attributes;
	private String decodedName;
	/**
	 * Holds the byte cost of the last change made to this node (its name, an attribute, a child or
	 * a feature), which Table adds to its running size right after the call.
	 */
	public int length;

	/**
	 * Default constructor.
	 */
        public Node() {
	    name = new String();
	    attributes = new HashMap();
	    decodedName = null;
	    length = 0;
	}

	/**
	 * Constructor with name assignment.
	 * @param n node name
	 * @param enc encode flag
	 */
        public Node(String n, boolean enc) {
	    attributes = new HashMap();
	    decodedName = null;
	    length = 0;
	    setName(n, enc);
	}
	
	/**
	 * Get the node kind.
	 * @return the node kind.
	 */
        public int kind() {
	    return KIND_OBJECT;
	}

	/**
	 * Set the encoded string to be used for node naming.
	 * @param str node name
	 * @param enc encode flag
	 * @return size of the encoded name
	 */
        public int setName(String str, boolean enc) {
	    name = (enc) ? encode(str) : str;
	    // One byte is added for the separator that follows the name in the dump, so "abc" counts
	    // 4.
	    length = name.length()+1;
	    return length;
	}

	/**
	 * Get the node name (decoded).
	 * @return the node name
	 */
	public String getName() {
	    // Decoded once and cached.
	    if (decodedName == null) {
		decodedName = decode(name);
	    }
	    return decodedName;
	}

	/**
	 * Add a new attribute-value pair to the node.
	 * @param attr attribute name
	 * @param val attribute value
	 * @param enc encode flag
	 * @return size of the attribute-value pair
	 */
        public int putAttribute(String attr, String val, boolean enc) {
	    String attrib = (enc) ? encode(attr) : attr;
	    String value = (enc) ? encode(val) : val;
	    attributes.put(attrib, value);
	    // Covers the '|' before the pair and the '=' inside it, so "k" and "vv" give 5; length now
	    // holds the cost of this pair, not of the whole node.
	    length = attrib.length() + value.length() + 2;
	    return length;
	}

	/**
	 * Retrieve the attribute-value pair associated to the attribute name.
	 * @param attr attribute name
	 * @return value of the specified attribute-value pair
	 */
	public String getAttribute(String attr) {
	    String res = null;
	    // Keys are stored encoded, so the lookup key must be encoded too; the value is returned
	    // decoded.
	    String attrib = encode(attr);
	    if ((res = (String)attributes.get(attrib)) != null) {
		res = decode(res);
	    }
	    return res;
	}

	/**
	 * Remove the attribute-value pair associated to the attribute name.
	 * @param attr attribute name
	 * @param enc encode flag
	 */
	public void removeAttribute(String attr, boolean enc) {
	    String attrib = (enc) ? encode(attr) : attr;
	    attributes.remove(attrib);
	}
	
	/**
	 * Utility method - append string representation to string buffer.
	 * @param buffer string buffer where append to.
	 */
	public void appendTo(StringBuffer buffer) {
	    appendFields(buffer);
	}

	/**
	 * Utility method - append string representation of node fields to string buffer.
	 * @param buffer string buffer where append to.
	 */
        public void appendFields(StringBuffer buffer) {
	    buffer.append(name);
	    Iterator iter = attributes.entrySet().iterator();
	    while (iter.hasNext()) {
		Map.Entry pair = (Map.Entry)iter.next();
		buffer.append("|").
		    append((String)pair.getKey()).
		    append("=").
		    append((String)pair.getValue());
	    }
	}

	/**
	 * Get the size of the encoded node, in bytes.
	 * @return the node size.
	 */
        public int getLength() {
	    return length;
	}
    }

    /**
     * Container entry type.
     */
    private static class Container extends Node {
	/**
	 * Children objects.
	 */
        public HashMap children;
	
	/**
	 * Default constructor.
	 */
        public Container() {
	    super();
	    children = new HashMap();
	}

	/**
	 * Constructor with name assignment.
	 * @param n container name
	 * @param enc encode flag
	 */
        public Container(String n, boolean enc) {
	    super(n, enc);
	    children = new HashMap();
	    // The extra byte stands for the '+' that appendTo() writes after the container name.
	    length++; // 1 Byte for the children separator
	}

	/**
	 * Get this node kind.
	 * @return this node kind.
	 */
        public int kind() {
	    return KIND_CONTAINER;
	}

	/**
	 * Retrieve the child node with the given name and create if not exist.
	 * @param cName name of the child node
	 * @param enc encode flag
	 * @return the child node
	 */
        public Node getOrCreateChild(String cName, boolean enc) {
	    // Children are keyed by the name as passed, while the child itself stores the encoded name
	    // when enc is true.
	    Node res = (Node)children.get(cName);
	    if (res == null) {
		res = new Node(cName, enc);
		children.put(cName, res);
		// The parent's length becomes the new child's cost plus one separator, so an object "O1"
		// costs 3 + 1 = 4; Table reads this from the parent.
		length = res.getLength()+1; // 1 Byte for the children separator
		return res;
	    } else {
		// An existing child adds nothing, so asking twice for the same name leaves the table size
		// unchanged.
		length = 0;
		return res;
	    }
	}

	/**
	 * Remove a child node given its name.
	 * @param name name of the child node
	 */
        public void removeChild(String name) {
	    children.remove(name);
	}
	
	/**
	 * @inheritDoc
	 */
	public void appendTo(StringBuffer buffer) {
	    super.appendTo(buffer);
	    // Container form: name and attributes, then '+', then each object followed by '+'.
	    buffer.append("+");
	    Iterator iter = children.entrySet().iterator();
	    while (iter.hasNext()) {
		Map.Entry pair = (Map.Entry)iter.next();
		((Node)pair.getValue()).appendTo(buffer);
		buffer.append("+");
	    }
	}
    }

    /**
     * Service entry type.
     */
    private static class Service extends Container {
	/**
	 * Source node data.
	 */
        public Node source;
	/**
	 * Set of features.
	 */
	public HashSet features;
	
	/**
	 * Create a new empty service node.
	 */
        public Service() {
	    source = new Node();
	    features = new HashSet();
	}

	/**
	 * Create a new service node with given name and source.
	 * @param n service type name
	 * @param src service source name
	 * @param enc encode flag
	 */
        public Service(String n, String src, boolean enc) {
	    super(n, enc);
	    source = new Node(src, enc);
	    features = new HashSet();
	    // With type "T" and source "SRC": the name gives 2, the container separator makes it 3,
	    // the source adds 4 and the three '.' separators add 3, so length is 10.
	    length = getLength() + source.getLength() + 3; // 3 Bytes for the right locator separators
	}
	
	/**
	 * Get this node kind.
	 * @return this node kind.
	 */
        public int kind() {
	    return KIND_SERVICE;
	}

	/**
	 * Get the service source (decoded).
	 * @return the service source
	 */
        public String getSourceName() {
	    return source.getName();
	}

	/**
	 * Add a new feature to the node.
	 * @param feature feature name
	 * @param enc encode flag
	 * @return length of the added feature
	 */
        public int addFeature(String feature, boolean enc) {
	    String elem = (enc) ? encode(feature) : feature;
	    features.add(elem);
	    // Costs the encoded feature plus its trailing '+', so "f1" gives 3.
	    length = elem.length()+1;
	    return length;
	}

	/**
	 * Remove the specified feature from the node.
	 * @param feature feature name
	 * @param enc encode flag
	 */
        public void removeFeature(String feature, boolean enc) {
	    String elem = (enc) ? encode(feature) : feature;
	    features.remove(elem);
	}

	/**
	 * Retrieve the container child node with the given name and create if not exist.
	 * @param cName name of the child node
	 * @param enc encode flag
	 * @return the child node
	 */
	public Node getOrCreateChild(String cName, boolean enc) {
	    Node res = (Node)children.get(cName);
	    if (res == null) {
		res = new Container(cName, enc);
		children.put(cName, res);
		// A new container costs its own length plus the '/' written after it, so "C" gives 3 + 1 =
		// 4.
		length = res.getLength()+1; // 1 Byte for the children separator
		return res;
	    } else {
		length = 0;
		return res;
	    }
	}
	
	/**
	 * @inheritDoc
	 */
	public void appendTo(StringBuffer buffer) {
	    // Uses appendFields() rather than super.appendTo() because a service is written as
	    // name.source.containers.features instead of the container form.
	    appendFields(buffer);
	    buffer.append(".");
	    source.appendTo(buffer);
	    buffer.append(".");
	    Iterator citer = children.entrySet().iterator();
	    while (citer.hasNext()) {
		Map.Entry pair = (Map.Entry)citer.next();
		((Container)pair.getValue()).appendTo(buffer);
		// '/' separates containers, matching the split in TreeIterator.parse().
		buffer.append("/");
	    }
	    buffer.append(".");
	    Iterator fiter = features.iterator();
	    while (fiter.hasNext()) {
		buffer.append((String)fiter.next());
		buffer.append("+");
	    }
	}
    }

    /**
     * Main table for storing nodes.
     */
    private static class Table {
	/**
	 * Flag that allows services duplication.
	 */
        public boolean dupsAllowed;
	/**
	 * Vector of services.
	 */
        public Vector services;
	/**
	 * Services index.
	 */
	public HashMap index;
	/**
	 * Size of the table.
	 */
	public int size = 0;
	/**
	 * Name of the user being performing the entitlements query.
	 */
	public String user;
	/**
	 * Data source being queried to retrieve entitlements data.
	 */
	public String entSource;
	/**
	 * Populate flag.
	 */
	public boolean populate;
	
	/**
	 * Create a new empty table.
	 * @param dups Enable <code>services</code> duplication allowed flag
	 */
	public Table(boolean dups) {
	    dupsAllowed = dups;
	    services = new Vector();
	    index = new HashMap();
	    user = "";
	    entSource = "";
	    populate = false;
	}

	/**
	 * Add a new service node.
	 * @param name service name
	 * @param source service source
	 * @param enc encode flag
	 * @return newly added service node.
	 */
        public Service addService(String name, String source, boolean enc) {
	    // Duplicates are looked up by the encoded name and source joined with a '.' separator.
	    // When duplicates are not allowed, the existing service is returned and the table size is
	    // left unchanged.
	    Integer idx = (Integer)index.get(encode(name) + "." + encode(source));
	    if (!dupsAllowed && (idx != null)) {
		return (Service)(services.get(idx));
	    }
	    Service res = new Service(name, source, enc);
	    // The service is appended before the size check so that an overflow can undo it by
	    // dropping the last element.
	    services.add(res);
	    // The table is capped at 31 * 1024 = 31744 bytes; the extra 1 is the ',' written after
	    // each service by dump().
	    if (size + res.getLength() + 1 > 31 * 1024) { // remove element if overflow
		services.remove(services.size()-1);
		return null;
	    }
	    size += res.getLength() + 1; // 1 Byte for the child (service) separator
	    if (!dupsAllowed) {
		// The index stores the position in services and is only filled when duplicates are not
		// allowed, so with duplicates every call creates a new service.
		index.put(encode(name) + "." + encode(source), new Integer(services.size()-1));
	    }
	    return res;
	}

	/**
	 * Add a new container node.
	 * @param start service node where add insert the container.
	 * @param name container name
	 * @param enc encode flag
	 * @return newly added container node.
	 */
        public Node addContainer(Node start, String name, boolean enc) {
	    Node res = null;
	    // A null start, such as the data of a service that could not be added, or a node that is
	    // not a service, yields null.
	    if ((start != null) && (start.kind() == Node.KIND_SERVICE) &&
	        ((res = ((Service)start).getOrCreateChild(name, enc)) != null)) {
		// start.getLength() holds the cost of the child just created, or 0 when it already
		// existed.
		if (size + start.getLength() > 31 * 1024) { // remove element if overflow
		    ((Service)start).removeChild(name);
		    return null;
		}
		size += start.getLength(); // no need for an extra Byte for child separator here
		return res;
	    }
	    return res;
	}

	/**
	 * Add a new object node.
	 * @param start container node where add insert the object.
	 * @param name object name
	 * @param enc encode flag
	 * @return newly added object node.
	 */
        public Node addObject(Node start, String name, boolean enc) {
	    Node res = null;
	    // A null start or a node that is not a container yields null.
	    if ((start != null) && (start.kind() == Node.KIND_CONTAINER) &&
	        ((res = ((Container)start).getOrCreateChild(name, enc)) != null)) {
		if (size + start.getLength() > 31 * 1024) { // remove element if overflow
		    ((Container)start).removeChild(name);
		    return null;
		}
		size += start.getLength(); // no need for an extra Byte for child separator here
		return res;
	    }
	    return res;
	}

	/**
	 * Add a new feature to the given service.
	 * @param start service to add the feature
	 * @param feature feature name
	 * @param enc encode flag
	 * @return >0 if successful, 0 of failure.
	 */
	public int addFeature(Node start, String feature, boolean enc) {
	    // Only services carry features; any other node or null returns 0.
	    if ((start != null) && (start.kind() == Node.KIND_SERVICE) &&
	        (((Service)start).addFeature(feature, enc) != 0)) {
		if (size + start.getLength() > 31 * 1024) { // remove element if overflow
		    ((Service)start).removeFeature(feature, enc);
		    return 0;
		}
		size += start.getLength(); // no need for an extra Byte for child separator here
		// Returns the new total size, which is above 0 on success.
		return size;
	    }
	    return 0;
	}

	/**
	 * Set the attribute-value pair to the given node.
	 * @param start node to attach attributes to
	 * @param attr attribute name
	 * @param value attribute value
	 * @param enc encode flag
	 * @return >0 if successful, 0 of failure.
	 */
	public int setAttribute(Node start, String attr, String value, boolean enc) {
	    // Any node kind may carry attributes; a null node returns 0.
	    if ((start != null) && (start.putAttribute(attr, value, enc) != 0)) {
		if (size + start.getLength() > 31 * 1024) { // remove element if overflow
		    start.removeAttribute(attr, enc);
		    return 0;
		}
		size += start.getLength(); // no need for an extra Byte for child separator here
		return size;
	    }
	    return 0;
	}

	/**
	 * Dump the complete data structure in a compact string representation.
	 * @param buffer prefix prepended to the dump, may be null.
	 */
        public String dump(String buffer) {
	    // Starts with the counted size as capacity; the buffer grows if needed.
	    StringBuffer sb = new StringBuffer(size);
	    if (buffer != null) {
		sb.append(buffer);
	    }
	    for (int i=0; i < services.size(); i++) {
		((Service)services.get(i)).appendTo(sb);
		sb.append(",");
	    }
	    return new String(sb.toString());
	}

	/**
	 * Dump the complete data structure in XML format.
	 */
        public String toXMLString() {
	    // Capacity is twice the table size as a first guess, for example 2000 chars for a 1000
	    // byte table.
	    StringBuilder sb = new StringBuilder(size << 1);

	    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    sb.append("<tns:SFIL xmlns:tns=\"http://entitlements.example/bus/entitlements\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
	    sb.append("xsi:schemaLocation=\"http://entitlements.example/bus/entitlements SFIL.xsd\">");

	    // Iterate over all services, creating an explicit entry for each one
	    for(int serviceIter=0; serviceIter<services.size(); serviceIter++) {
		Service service = (Service)services.get(serviceIter);
		sb.append("<Service");

		Iterator filterIter = service.attributes.entrySet().iterator();
		// Any service-level filtering data is mapped as attributes of the Service tag
		while (filterIter.hasNext()) {
		    Map.Entry fpair = (Map.Entry)filterIter.next();
		    // Keys and values are stored encoded, so they are decoded before becoming an XML name
		    // and an escaped value.
		    sb.append(" " + xmlName(decode((String)fpair.getKey())) + 
			"=\""     + escapeXml(decode((String)fpair.getValue())) + "\"");
		}

		// Source attributes go on the same Service tag as the service's own attributes.
		filterIter = service.source.attributes.entrySet().iterator();
		// Any source-level filtering data is mapped as attributes of the Service tag
		while (filterIter.hasNext()) {
		    Map.Entry fpair = (Map.Entry)filterIter.next();
		    sb.append(" " + xmlName(decode((String)fpair.getKey())) + 
			"=\""     + escapeXml(decode((String)fpair.getValue())) + "\"");
		}

		sb.append(">");

		sb.append("<Type Id=\"" + escapeXml(service.getName()) 
		    + "\" xsi:type=\"tns:ElementWithID\"/>");

		sb.append("<Source Id=\"" + escapeXml(service.getSourceName()) 
		    + "\" xsi:type=\"tns:ElementWithID\"/>");

		Iterator featureIter = service.features.iterator();
		sb.append("<Features>");
		while(featureIter.hasNext()) {
		    sb.append("<Feature Id=\"" + escapeXml(decode((String)featureIter.next()))
			+ "\" xsi:type=\"tns:ElementWithID\"/>");
		}
		sb.append("</Features>");

		sb.append("<Resources>");
		Iterator containerIter = service.children.entrySet().iterator();
		while(containerIter.hasNext()) {
		    Map.Entry cpair = (Map.Entry)containerIter.next();
		    Container container = (Container)cpair.getValue();
		    sb.append("<Container Id=\"" + escapeXml(container.getName()) + "\"");

		    filterIter = container.attributes.entrySet().iterator();
		    while(filterIter.hasNext()) {
			Map.Entry fpair = (Map.Entry)filterIter.next();
			sb.append(" " + xmlName(decode((String)fpair.getKey())) + 
			    "=\""     + escapeXml(decode((String)fpair.getValue())) + "\"");
		    }
		    sb.append(">");

		    Iterator objectIter = container.children.entrySet().iterator();
		    while(objectIter.hasNext()) {
			Map.Entry opair = (Map.Entry)objectIter.next();
			Node object = (Node)opair.getValue();
			sb.append("<Object Id=\"" + escapeXml(object.getName()) + "\"");

			filterIter = object.attributes.entrySet().iterator();
			while(filterIter.hasNext()) {
			    Map.Entry fpair = (Map.Entry)filterIter.next();
			    sb.append(" " + xmlName(decode((String)fpair.getKey())) + 
				"=\""     + escapeXml(decode((String)fpair.getValue())) + "\"");
			}
			sb.append(" xsi:type=\"tns:HierarchicalNamespacePart\"/>");
		    }
		    sb.append("</Container>");
		}
		sb.append("</Resources>");
		sb.append("</Service>");
	    }
	    sb.append("</tns:SFIL>");

	    return sb.toString();
	}
    }

    /**
     * Auxiliary class for iterating over the data structure.
     */
    private static class TreeIterator {
	public Table table;
	public int index;
	public Iterator containerIter;
	public Iterator objectIter;
	public Iterator featureIter;
	public Element[] elements;

	/**
	 * Create a new iterator on the given table.
	 * @param t table object to be iterated
	 */
        public TreeIterator(Table t) {
	    table = t;
	    reset();
	}

	/**
	 * Create a new iterator on the given string.
	 * @param buffer string to be iterated
	 */
        public TreeIterator(String buffer) {
	    // Parsing builds its own table, so this iterator does not depend on any query or response.
	    table = null;
	    parse(buffer);
	    reset();
	}

	/**
	 * Reset the iterator.
	 */
        public void reset() {
	    // A fresh array is made on reset so arrays handed out before the restart keep their
	    // contents.
	    elements = new Element[4];
	    index = 0;
	    if (index < table.services.size()) {
		featureIter = ((Service)(table.services.get(index))).features.iterator();
		elements[0] = new Element(((Service)(table.services.get(index))));
		containerIter = ((Service)(table.services.get(index))).children.entrySet().iterator();
		if (containerIter.hasNext()) {
		    Map.Entry cpair = (Map.Entry)containerIter.next();
		    elements[1] = new Element((Container)(cpair.getValue()));
		    objectIter = ((Container)(cpair.getValue())).children.entrySet().iterator();
		    if (objectIter.hasNext()) {
			Map.Entry opair = (Map.Entry)objectIter.next();
			elements[2] = new Element((Node)(opair.getValue()));
		    } else if (nextContainer()) {
			featureIter = ((Service)(table.services.get(index))).features.iterator();
		    }
		} else if (nextService()) {
		    featureIter = ((Service)(table.services.get(index))).features.iterator();
		}
	    } else {
		// With no services the walk is over at once and hasNext() returns false.
		featureIter = null;
	    }
	}

	/**
	 * Advance the iterator to the next service in the table.
	 * @return true if the next service is found, false otherwise.
	 */
	public boolean nextService() {
	    // Moves to the next service; past the end featureIter is cleared to mark the walk as
	    // finished.
	    if (++index < table.services.size()) {
		featureIter = ((Service)(table.services.get(index))).features.iterator();
		elements[0] = new Element(((Service)(table.services.get(index))));
		containerIter = ((Service)(table.services.get(index))).children.entrySet().iterator();
		return nextContainer();
	    } else {
		featureIter = null;
		return false;
	    }
	}

	/**
	 * Advance the iterator to the next container in the table.
	 * @return true if the next container is found, false otherwise.
	 */
	public boolean nextContainer() {
	    if (containerIter.hasNext()) {
		Map.Entry pair = (Map.Entry)containerIter.next();
		elements[1] = new Element((Container)(pair.getValue()));
		objectIter = ((Container)(pair.getValue())).children.entrySet().iterator();
		return nextObject();
	    } else {
		return nextService();
	    }
	}

	/**
	 * Advance the iterator to the next object in the data table.
	 * @return true if the next object is found, false otherwise.
	 */
	public boolean nextObject() {
	    if (objectIter.hasNext()) {
		Map.Entry pair = (Map.Entry)objectIter.next();
		elements[2] = new Element((Node)(pair.getValue()));
		// Features start over for each object, so 2 objects and 3 features give 6 combinations.
		featureIter = ((Service)(table.services.get(index))).features.iterator();
		return nextFeature();
	    } else {
		return nextContainer();
	    }
	}

	/**
	 * Advance the iterator to the next feature in the data table.
	 * @return true if the next feature is found, false otherwise.
	 */
	public boolean nextFeature() {
	    // featureIter is null once nextService() has run past the last service, or when the table
	    // has no services.
	    if (featureIter == null) { // no more services to visit
		return false;
	    }
	    if (featureIter.hasNext()) {
		elements[3] = new Element(featureIter.next());
		return true;
	    } else {
		// The advance methods call one another in the chain feature, object, container, service,
		// so only complete service/container/object/feature combinations are returned; nodes with
		// nothing below them are passed over.
		return nextObject();
	    }
	}

	/**
	 * Get the current data elements pointed by the iterator.
	 * @return array of elements: service, container, object and feature.
	 */
	public Element[] getElements() {
	    return elements;
	}

	/**
	 * Parse a constant string buffer.
	 * @param buffer string to be parsed into the table
	 */
	public void parse (String buffer) {
	    // Duplicates are allowed here so every parsed service is kept, in input order.
	    table = new Table(true);
	    // Expects the form written by Table.dump(): services separated by ',', each as
	    // Type.Source.Containers.Features; names are taken as already encoded, hence enc is false
	    // throughout.
	    String[] services = buffer.split(",");
	    for (int i=0; i<services.length; i++) {
		String[] chunks = services[i].split("\\."); // element 0: Type, 1: Source, 2: Containers with objects, 3: Features
		// Other chunk counts are skipped. String.split drops trailing empty strings, so a service
		// with no containers and no features ("T.S..") yields 2 chunks and is skipped too.
		if (chunks.length == 4) {
		    String[] infoType = chunks[0].split("\\|");
		    // split gives an empty array when the text is made only of '|' separators; the whole
		    // text is then used as the name.
		    if (infoType.length == 0) {
			infoType = new String[]{chunks[0]};
		    }
		    String[] infoSource = chunks[1].split("\\|");
		    if (infoSource.length == 0) {
			infoSource = new String[]{chunks[1]};
		    }
		    Service service = table.addService(infoType[0],
							infoSource[0], false);
		    for (int j=1; j<infoType.length; j++){
			String[] pairs = infoType[j].split("=");
			// Only pairs with exactly one '=' are kept; others are ignored.
			if (pairs.length == 2) {
			    table.setAttribute(service, pairs[0],
						pairs[1], false);
			}
		    }
		    for (int j=1; j<infoSource.length; j++){
			String[] pairs = infoSource[j].split("=");
			if (pairs.length == 2) {
			    table.setAttribute(service, pairs[0],
						pairs[1], false);
			}
		    }
		    String[] conts = chunks[2].split("/"); // containers
		    for (int j=0; j<conts.length; j++) {
			String[] objs = conts[j].split("\\+"); // objects
			// A container needs at least one object after it: "C+" splits to a single element and
			// is skipped.
			if (objs.length >= 2) {
			    String[] infoCont = objs[0].split("\\|");
			    if (infoCont.length == 0) {
				infoCont = new String[]{objs[0]};
			    }
			    Container container =
				(Container)table.addContainer(service, infoCont[0], false);
			    for (int k=1; k<infoCont.length; k++){
				String[] pairs = infoCont[k].split("=");
				if (pairs.length == 2) {
				    table.setAttribute(container, pairs[0],
							pairs[1], false);
				}
			    }
			    for (int k=1; k<objs.length; k++) { // starts from 1: objs[0] is the container itself!
				String[] infoObj = objs[k].split("\\|");
				if (infoObj.length == 0) {
				    infoObj = new String[]{objs[k]};
				}
				Node object = table.addObject(container, infoObj[0], false);
				for (int t=1; t<infoObj.length; t++){
				    String[] pairs = infoObj[t].split("=");
				    if (pairs.length == 2) {
					table.setAttribute(object, pairs[0], pairs[1], false);
				    }
				}
			    }
			}
		    }
		    String[] features = chunks[3].split("\\+");
		    for (int j=0; j<features.length; j++) {
			table.addFeature(service, features[j], false);
		    }
		}
	    }
	}
	    
	/**
	 * Dump the complete data structure in a compact string representation.
	 * @param buffer prefix prepended to the dump, may be null.
	 */
        public String dump(String buffer) {
	    return ((table != null) ? table.dump(buffer) : null);
	}

	/**
	 * Dump the complete data structure in XML format.
	 */
        public String toXMLString() {
	    return ((table != null) ? table.toXMLString() : null);
        }
    }
}

/*
 * Validates one XML declaration per pass by streaming it through SAX. Each known start and end
 * event is checked for namespace, occurrence count and order, then handed to the subclass's
 * validareStartTag or validareEndTag. Inside those hooks the subclass reads attributes through the
 * nextAttribute family, which check each value, leave the parsed number or date in the public
 * value fields and append messages to the shared error list. Allowed orders are codes built with
 * start, startStart, startEnd, endEnd and endStart and given to init before any pass. runPass
 * resets per-pass state, so one instance serves successive files.
 */
package dec;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The engine of a declaration's validator: reads the XML with SAX, checks the namespace, the tags, their
 * order and occurrences, hands each tag to the declaration's own rules, and gives them the attribute readers.
 */
public abstract class DECValidatorRoot {
    /**
     * Event kinds for the order codes; 0 stands for no previous event, the state at the start of a
     * pass.
     */
    private static final int START = 1;
    private static final int END = 2;
    /**
     * At most 18 digits, so Long.parseLong on a match cannot overflow.
     */
    private static final Pattern INTEGER = Pattern.compile("-?\\d{1,18}");
    /**
     * Shape only; whether the day and month exist is left to the non-lenient SimpleDateFormat in
     * nextAttribute.
     */
    private static final Pattern DATE = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /**
     * One shared instance thrown to cut a pass short; read tells it apart from real failures by
     * identity, so it is never reported.
     */
    private static final SAXException STOP = new SAXException("extragere terminata");

    /**
     * Replaced at the start of each pass; subclasses fill it and finalizareDocument receives it.
     */
    public Info _info;
    /**
     * runPass sets 1 for the period-only pass and 0 for the full pass; a value of 2 after a tag's
     * rules makes startElement stop parsing.
     */
    public int _extractValuesFlag;
    /**
     * Outputs of the last nextAttribute call, reset to 0, 0 and null first, so an absent or failed
     * attribute never leaves the previous attribute's value.
     */
    public long _integerValue;
    public double _realValue;
    public Date _dateValue;
    /**
     * False once the current attribute has produced an error; the interval, list and format checks
     * then stay silent, so one bad value yields one message.
     */
    public boolean _attributeOK;
    /**
     * Set by ValidatorRoot before each pass; true only when a connection was accepted.
     */
    protected boolean _writeDB;

    // set by ValidatorRoot from the version table
    Object _params;
    /**
     * Number of the parameters pair, copied into each pass's Info.
     */
    int _indexOfPair;
    /**
     * Cleared at the start of each pass; its size is the error count callers return.
     */
    final List<String> _errors = new ArrayList<>();

    private DECTag[] _tags;
    /**
     * Sorted copy so checkOrder can binary-search; the caller's array is left as it was.
     */
    private long[] _precedence;
    private String _namespace;

    /**
     * Count per tag, indexed like _tags, compared with the minimum and maximum occurrences.
     */
    private int[] _occurrences;
    /**
     * Kind and id of the previous known tag event; both 0 at the start of a pass, which is what
     * start(tag) encodes as the previous event.
     */
    private int _lastKind;
    private int _lastTag;
    /**
     * Name and attributes of the tag being opened; the attribute readers and error texts use them.
     */
    private String _tagName;
    private Attributes _attributes;
    /**
     * Names handed in by initializeAtribList, or null while this validation records names into
     * _readAttributes.
     */
    private Set<String> _knownAttributes;
    private Set<String> _readAttributes = new HashSet<>();

    /**
     * precedence is cloned before sorting because checkOrder relies on binary search over a sorted
     * array.
     */
    protected void init(DECTag[] tags, long[] precedence, String namespace) {
        _tags = tags;
        _precedence = precedence.clone();
        Arrays.sort(_precedence);
        _namespace = namespace;
    }

    /**
     * Allowed as the first event of a document: previous kind and tag are both 0.
     */
    protected static long start(int tag) {
        return event(START, tag, 0, 0);
    }

    /** tag opens right after previous opened */
    protected static long startStart(int tag, int previous) {
        return event(START, tag, START, previous);
    }

    /** tag opens right after previous closed */
    protected static long startEnd(int tag, int previous) {
        return event(START, tag, END, previous);
    }

    /** tag closes right after previous closed */
    protected static long endEnd(int tag, int previous) {
        return event(END, tag, END, previous);
    }

    /** tag closes right after previous opened */
    protected static long endStart(int tag, int previous) {
        return event(END, tag, START, previous);
    }

    /**
     * Packs four values into decimal fields: kind, six digits of tag, one digit of previous kind,
     * six digits of previous tag. For example startEnd(5, 3) gives ((1*1000000+5)*10+2)*1000000+3
     * = 10000052000003. Tag ids must stay below 1000000 or two pairs could share a code.
     */
    private static long event(int kind, int tag, int previousKind, int previousTag) {
        return ((kind * 1_000_000L + tag) * 10 + previousKind) * 1_000_000L + previousTag;
    }

    protected abstract void initializareDocument();

    protected abstract void finalizareDocument(Info info);

    protected abstract int validareStartTag(int tagId);

    protected abstract int validareEndTag(int tagId);

    protected abstract DECDbAccessRoot getDbAccess();

    protected abstract void endDeclaratie(int state);

    /**
     * One pass over the file: extractFlag 1 reads only the period, 0 the whole declaration.
     */
    void runPass(String file, int extractFlag) {
        // Every piece of per-pass state is reset here, so an instance reused for another file
        // starts clean.
        _errors.clear();
        _info = new Info();
        _info._indexOfPair = _indexOfPair;
        _extractValuesFlag = extractFlag;
        _occurrences = new int[_tags.length];
        _lastKind = 0;
        _lastTag = 0;
        // The subclass resets its own state before any event arrives.
        initializareDocument();
        // A missing file is reported as one error, and finalizareDocument still runs with the
        // fresh Info.
        if (!new File(file).isFile())
            addError(1, "FISIER", "", fillParams("Fisierul @0@ nu exista", new Object[]{file}));
        else
            read(file);
        finalizareDocument(_info);
    }

    private void read(String file) {
        try {
            // Namespace awareness fills uri and localName, which the handler matches against the
            // namespace and the tag table.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new File(file), new Handler());
        } catch (SAXParseException e) {
            addError(1, "XML", "", fillParams("Fisierul nu este un XML corect (linia @0@): @1@",
                    new Object[]{e.getLineNumber(), e.getMessage()}));
        } catch (SAXException | IOException | ParserConfigurationException e) {
            // STOP is the shared instance thrown on purpose, so identity marks an intended early
            // end.
            if (e != STOP)
                addError(1, "XML", "", fillParams("Fisierul nu poate fi citit: @0@", new Object[]{e.getMessage()}));
        }
    }

    private class Handler extends DefaultHandler {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // Tags are looked up by local name, so the prefix does not matter; the namespace is
            // checked separately below.
            int index = tagIndex(localName);
            if (index < 0) {
                addError(1, "TAG", "", fillParams("Tagul @0@ nu este cunoscut", new Object[]{qName}));
                // An unknown tag skips order and occurrence checks and is not recorded as the last
                // event, so the tags around it are still checked against each other.
                return;
            }
            // A wrong namespace is reported but the tag is still validated.
            if (!_namespace.equals(uri))
                addError(1, "TAG", "", fillParams("Tagul @0@ nu este in spatiul de nume @1@",
                        new Object[]{qName, _namespace}));
            DECTag tag = _tags[index];
            // Order is checked before counting, so a tag over its limit can give both messages.
            checkOrder(START, tag, "nu poate incepe");
            // The count is always incremented and -1 means no limit; with a maximum of 1 a second
            // occurrence makes the count 2 and is reported.
            if (++_occurrences[index] > tag._maxOccurs && tag._maxOccurs != -1)
                addError(1, "TAG", "", fillParams("Tagul @0@ poate sa apara de cel mult @1@ ori",
                        new Object[]{tag._name, tag._maxOccurs}));
            // Must be set before validareStartTag, since the attribute readers use them.
            _tagName = tag._name;
            _attributes = attributes;
            validareStartTag(tag._id);
            // Checked after the tag's rules, so a 2 set by them ends the pass with this tag fully
            // handled.
            if (_extractValuesFlag == 2)
                throw STOP;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            int index = tagIndex(localName);
            // Unknown tags were reported at their start; their end is ignored, matching
            // startElement.
            if (index < 0)
                return;
            checkOrder(END, _tags[index], "nu se poate incheia");
            validareEndTag(_tags[index]._id);
        }

        @Override
        public void endDocument() {
            // Minimum occurrences can only be judged once the whole document has been read.
            for (int i = 0; i < _tags.length; i++)
                if (_occurrences[i] < _tags[i]._minOccurs)
                    addError(1, "TAG", "", fillParams("Tagul @0@ trebuie sa apara de cel putin @1@ ori",
                            new Object[]{_tags[i]._name, _tags[i]._minOccurs}));
        }
    }

    /**
     * Linear search by name; the first table entry with that name wins.
     */
    private int tagIndex(String name) {
        for (int i = 0; i < _tags.length; i++)
            if (_tags[i]._name.equals(name))
                return i;
        return -1;
    }

    private void checkOrder(int kind, DECTag tag, String what) {
        // Looks up the code of this event paired with the previous one; absence from the table is
        // an order error. The last event is updated either way, so the next event is judged
        // relative to this one.
        if (Arrays.binarySearch(_precedence, event(kind, tag._id, _lastKind, _lastTag)) < 0)
            addError(1, "TAG", "", fillParams("Tagul @0@ @1@ in aceasta pozitie", new Object[]{tag._name, what}));
        _lastKind = kind;
        _lastTag = tag._id;
    }

    public Object getParams() {
        return _params;
    }

    public void addError(int type, String code, String detail, String message) {
        // Lines take the form code: message, with the detail in brackets only when it is
        // non-empty; tests compare against these lines.
        _errors.add(code + ": " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    /**
     * Replaces @0@, @1@ ... with the parameters; a null parameter gives an empty text.
     */
    public String fillParams(String text, Object[] params) {
        // Placeholders are replaced in index order, every occurrence of each one.
        for (int i = 0; i < params.length; i++)
            text = text.replace("@" + i + "@", params[i] == null ? "" : params[i].toString());
        return text;
    }

    protected String adjustString(String value) {
        return value == null ? "" : value;
    }

    /**
     * list: the attribute names read by an earlier validation of the same tag, or null to record them now.
     */
    @SuppressWarnings("unchecked")
    public void initializeAtribList(Object list) {
        // With a set given, attributes are checked against it; the fresh _readAttributes still
        // collects names but is not returned.
        _knownAttributes = (Set<String>) list;
        _readAttributes = new HashSet<>();
    }

    /**
     * Every attribute of the current tag must be one that a reader asked for (xsi attributes aside).
     * Returns the names recorded, or null when they were already known.
     */
    public Object finalizeAttribCheck() {
        // On the first validation of a tag the names come from the readers just called, so every
        // reader must run before this check.
        Set<String> names = _knownAttributes != null ? _knownAttributes : _readAttributes;
        // Attributes in the XML Schema instance namespace are skipped, so a schema location never
        // counts as unknown.
        for (int i = 0; i < _attributes.getLength(); i++)
            if (!XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(_attributes.getURI(i))
                    && !names.contains(_attributes.getLocalName(i)))
                addError(1, "ATRIBUT", "", fillParams("Atributul @0@ nu este permis in tagul @1@",
                        new Object[]{_attributes.getQName(i), _tagName}));
        // The recorded set goes back to the caller, which can pass it to initializeAtribList next
        // time.
        return _knownAttributes != null ? null : _readAttributes;
    }

    /**
     * Type 1: integer, 3: date dd.MM.yyyy, 4: text. maxLength 0: no limit. required 1: absent or empty
     * is an error.
     */
    public String nextAttribute(String name, int maxLength, int type, int required) {
        _integerValue = 0;
        _realValue = 0;
        _dateValue = null;
        _attributeOK = true;
        // Recorded even when the value is absent, so an optional attribute the reader knows about
        // counts as permitted.
        _readAttributes.add(name);
        // Only unqualified attributes are found; a prefixed one reads as null here.
        String value = _attributes.getValue("", name);
        // Absent and empty values are never type-checked; an optional one returns silently, a
        // required one is reported and marked as failed.
        if (value == null || value.isEmpty()) {
            if (required == 1)
                attributeError(name, value, "este obligatoriu");
            return value;
        }
        // Length is checked before the type, so an overlong value gets only the length message.
        if (maxLength > 0 && value.length() > maxLength)
            return attributeError(name, value, fillParams("are mai mult de @0@ caractere", new Object[]{maxLength}));
        if (type == 1) {
            if (!INTEGER.matcher(value).matches())
                return attributeError(name, value, "nu este un numar intreg");
            _integerValue = Long.parseLong(value);
        } else if (type == 3) {
            // A new formatter per call; non-lenient parsing rejects dates such as 29.02.2025 that
            // the pattern alone accepts.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            format.setLenient(false);
            try {
                // A shape mismatch takes the same ParseException path, so both faults give one
                // message.
                if (!DATE.matcher(value).matches())
                    throw new ParseException(value, 0);
                _dateValue = format.parse(value);
            } catch (ParseException e) {
                return attributeError(name, value, "nu este o data de forma zz.ll.aaaa");
            }
        }
        // Other types, such as 4 for text, get only the presence and length checks.
        return value;
    }

    public String nextAttributeInInterval(long min, long max, String name, int maxLength, int type, int required) {
        String value = nextAttribute(name, maxLength, type, required);
        // Skipped when nextAttribute already reported or the value is absent. Compares
        // _integerValue, set only for type 1 and 0 otherwise; luna 13 with bounds 1 to 12 fails.
        if (present(value) && (_integerValue < min || _integerValue > max))
            attributeError(name, value, fillParams("nu este in intervalul @0@ - @1@", new Object[]{min, max}));
        return value;
    }

    public String nextAttributeInList(Object[] sortedList, String name, int maxLength, int type, int required) {
        String value = nextAttribute(name, maxLength, type, required);
        // sortedList must be sorted for binarySearch; for type 1 the parsed value is searched as a
        // Long, so the list must then hold Long values, otherwise strings.
        if (present(value) && Arrays.binarySearch(sortedList, type == 1 ? (Object) _integerValue : value) < 0)
            attributeError(name, value, "nu este o valoare permisa");
        return value;
    }

    public String nextAttributeAsCif(String name, int required) {
        String value = nextAttribute(name, 0, 4, required);
        // Thirteen digits go to cnpOK, anything else to cuiOK, which accepts only 2 to 10 digits.
        if (present(value) && !(value.matches("\\d{13}") ? cnpOK(value) : cuiOK(value)))
            attributeError(name, value, "nu este un cod de identificare fiscala valid");
        return value;
    }

    public String nextAttributeEmail(String name, int maxLength, int required) {
        String value = nextAttribute(name, maxLength, 4, required);
        if (present(value) && !EMAIL.matcher(value).matches())
            attributeError(name, value, "nu este o adresa de e-mail valida");
        return value;
    }

    /**
     * A decimal with at most intDigits integer digits and decimals decimals, at least min and, when max
     * is given, at most max.
     */
    public String nextAttributeDblPattern(double min, Double max, int intDigits, int decimals, String name,
                                          int required) {
        // Read as text so the digit pattern below, not type 1, decides the format.
        String value = nextAttribute(name, 0, 4, required);
        if (!present(value))
            return value;
        // With intDigits 15 and decimals 2 the pattern is -?\d{1,15}(\.\d{1,2})?, so 300.505 fails
        // on its third decimal.
        if (!value.matches("-?\\d{1," + intDigits + "}(\\.\\d{1," + decimals + "})?"))
            return attributeError(name, value, fillParams("nu este un numar cu cel mult @0@ cifre si @1@ zecimale",
                    new Object[]{intDigits, decimals}));
        // At most one bound message appears, the minimum taking precedence.
        _realValue = Double.parseDouble(value);
        if (_realValue < min)
            attributeError(name, value, fillParams("este mai mic decat @0@", new Object[]{min}));
        else if (max != null && _realValue > max)
            attributeError(name, value, fillParams("este mai mare decat @0@", new Object[]{max}));
        return value;
    }

    /**
     * 0 when the value is a NIF: 13 digits beginning with 8, with a right control digit.
     */
    public int checkNIF(String value) {
        // For 8000000000013 the prefix matches and cnpOK holds, so 0 is returned; null or any
        // other shape gives 1.
        return value != null && value.matches("8\\d{12}") && cnpOK(value) ? 0 : 1;
    }

    private boolean present(String value) {
        // An attribute that already failed, or is absent or empty, is skipped by the follow-up
        // checks.
        return _attributeOK && value != null && !value.isEmpty();
    }

    /**
     * Marks the current attribute as failed and returns its value, so callers can return it
     * directly.
     */
    private String attributeError(String name, String value, String reason) {
        _attributeOK = false;
        addError(1, "ATRIBUT", "", fillParams("Atributul @0@ (@1@) din tagul @2@ @3@",
                new Object[]{name, value, _tagName, reason}));
        return value;
    }

    private static boolean cnpOK(String value) {
        // The first twelve digits are weighted by the key and summed, taken mod 11 with 10
        // counting as 1, then compared with the thirteenth. For 8000000000013: 8*2 + 1*9 = 25, 25
        // % 11 = 3, matching the last digit.
        int control = weightedSum(value.substring(0, 12), "279146358279") % 11;
        return (control == 10 ? 1 : control) == value.charAt(12) - '0';
    }

    /**
     * For 12345674: the digits 1234567 against the key's last seven give 3+4+3+28+25+18+14 = 95,
     * and 950 % 11 = 4 equals the last digit, while 12345675 fails. A result of 10 counts as 0.
     */
    private static boolean cuiOK(String value) {
        if (!value.matches("\\d{2,10}"))
            return false;
        int control = weightedSum(value.substring(0, value.length() - 1), "753217532") * 10 % 11;
        return (control == 10 ? 0 : control) == value.charAt(value.length() - 1) - '0';
    }

    /** digits and key aligned on the right */
    private static int weightedSum(String digits, String key) {
        // The rightmost digit is paired with the key's rightmost, so a shorter number uses only
        // the key's tail; digits must not be longer than key.
        int sum = 0;
        for (int i = 1; i <= digits.length(); i++)
            sum += (digits.charAt(digits.length() - i) - '0') * (key.charAt(key.length() - i) - '0');
        return sum;
    }
}

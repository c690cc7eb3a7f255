/*
 * Reads an XML license document once, when the class is loaded, checks it in a fixed order and
 * stores the outcome in a static LicenseResult. LicenseConfig.load locates and parses the document
 * and keeps the root element's direct children as named text leaves. initialize then tests format
 * version and signature, expiry, the licensee value and the runtime mode, stopping at the first
 * failure and storing an INVALID result with that failure's message. A result that passes carries
 * a message built from the document's template. INVALID results with a message are printed to
 * standard error on a background thread.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DocumentLoader;
import com.syvoto.ylafc.util.Locales;
import com.syvoto.ylafc.util.NumberInputMode;
import com.syvoto.ylafc.util.NumberUtils;
import com.syvoto.ylafc.util.ResourceContext;
import com.syvoto.ylafc.util.StringUtils;
import com.syvoto.ylafc.util.ValueHolder2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@Deprecated
@ApiMarker
final class LicenseChecker {
    /**
     * One parser shared by the expiry, contact and cutoff dates, all in month/day/four-digit-year
     * form.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * 24 * 60 * 60 * 1000 milliseconds, the unit daysUntil divides by.
     */
    private static final long MILLIS_PER_DAY = 86_400_000L;
    private static final String charsetName = "UTF-8";
    /**
     * Assigned by initialize from the static initializer and afterwards only read.
     */
    private static LicenseResult instance;

    @Deprecated
    @ApiMarker
    static boolean isResultMissing() {
        try {
            return instance == null;
        } catch (NumberFormatException e) {
            throw e;
        }
    }

    @Deprecated
    @ApiMarker
    static LicenseResult getResult(String value) {
        return instance;
    }

    /**
     * Builds the display message from the template entry, filling the days placeholder with the
     * remaining days and the date placeholder with the raw expiry text; a null template gives
     * null. For example, an expiry three days off gives "3", an expired or unparsable date gives
     * "0", and no expiry gives DAYS_UNKNOWN.
     */
    private static String expandTemplate(LicenseConfig config) {
        String template = config.getTemplate();
        if (template != null) {
            String expiry = config.getExpiry();
            // indexOf looks for the literal placeholder, whereas replaceAll takes a regular
            // expression, so the replacement step needs the escaped form because $, { and } are
            // regex metacharacters.
            String daysVar = "${" + LicenseMessages.DAYS_VAR + "}";
            if (template.indexOf(daysVar) >= 0) {
                String replacement = LicenseMessages.DAYS_UNKNOWN;
                if (!StringUtils.isEmpty(expiry)) {
                    replacement = "0";
                    int days = 0;

                    try {
                        days = daysUntil(expiry);
                    } catch (ParseException e) {
                    }

                    if (days > 0) {
                        replacement = String.valueOf(days);
                    }
                }

                template = template.replaceAll("\\$\\{" + LicenseMessages.DAYS_VAR + "\\}", replacement);
            }

            String dateVar = "${" + LicenseMessages.DATE_VAR + "}";
            if (template.indexOf(dateVar) >= 0) {
                String datePattern = "\\$\\{" + LicenseMessages.DATE_VAR + "\\}";
                String dateText = expiry;
                if (StringUtils.isEmpty(expiry)) {
                    dateText = LicenseMessages.DATE_UNKNOWN;
                }

                template = template.replaceAll(datePattern, dateText);
            }
        }

        return template;
    }

    /**
     * The version entry must parse in US number format to exactly 1.0, the signature must verify,
     * the product must equal one of two accepted names, and the edition must match. The first test
     * that fails puts its status in statusHolder and returns false; for example "1" or "1.0"
     * passes, while "2" gives VERSION_MISMATCH. A NumberFormatException while parsing gives
     * INVALID.
     */
    private static boolean checkIdentity(LicenseConfig config, ValueHolder2<String> statusHolder) {
        String version = config.getVersion();

        try {
            if (StringUtils.isEmpty(version) || NumberUtils.parseDouble(version, Locales.usLocale()) != 1.0D) {
                statusHolder.value = LicenseMessages.VERSION_MISMATCH;
                return false;
            }
        } catch (NumberFormatException e) {
            statusHolder.value = LicenseMessages.INVALID;
            return false;
        }

        try {
            // The signature is checked only after the version has been accepted.
            if (!config.verifySignature()) {
                statusHolder.value = LicenseMessages.INVALID;
                return false;
            }
        } catch (NumberFormatException e) {
            throw e;
        }

        try {
            if (!StringUtils.isEqual(config.getProduct(), LicenseMessages.PRODUCT_PRIMARY) && !StringUtils.isEqual(config.getProduct(), LicenseMessages.PRODUCT_SECONDARY)) {
                statusHolder.value = LicenseMessages.WRONG_PRODUCT;
                return false;
            }
        } catch (NumberFormatException e) {
            throw e;
        }

        try {
            if (!StringUtils.isEqual(config.getEdition(), LicenseMessages.EDITION_NAME)) {
                statusHolder.value = LicenseMessages.WRONG_PRODUCT;
                return false;
            } else {
                statusHolder.value = LicenseMessages.VALID;
                return true;
            }
        } catch (NumberFormatException e) {
            throw e;
        }
    }

    /**
     * Returns true only when the license has expired, the opposite sense of the other checks. A
     * missing expiry, an unparsable date and a future date all return false, so initialize goes on
     * to the next check. For a future date the status names the days left with a singular or
     * plural word, e.g. 1 gives DAY_WORD and 5 gives DAYS_WORD.
     */
    private static boolean checkExpiry(LicenseConfig config, ValueHolder2<String> outcome) {
        String expiry = config.getExpiry();
        String dayLabel = LicenseMessages.DAYS_WORD;
        if (null == expiry) {
            outcome.value = LicenseMessages.VALID;
            return false;
        } else {
            try {
                int daysLeft = daysUntil(expiry);
                // Zero counts as expired, because daysUntil returns 0 or less only when the expiry
                // moment is now or already past.
                if (daysLeft <= 0) {
                    outcome.value = LicenseMessages.EXPIRED;
                    return true;
                }

                if (daysLeft == 1) {
                    dayLabel = LicenseMessages.DAY_WORD;
                }

                outcome.value = StringUtils.format(LicenseMessages.EXPIRY_MESSAGE, new Object[]{daysLeft, dayLabel});
                return false;
            } catch (ParseException e) {
                outcome.value = LicenseMessages.INVALID_VALUE;
                return false;
            }
        }
    }

    /**
     * Parses the date to its start of day and measures the distance from the current time. Future
     * times round up: 1.5 days gives 1 + 1 = 2, and exactly 2 days gives 2. Past times truncate
     * toward zero: -1.5 days gives -1 and -0.5 days gives 0. A bad date throws ParseException to
     * the caller.
     */
    private static int daysUntil(String dateText) throws ParseException {
        Date expiry = dateFormat.parse(dateText);
        long diff = expiry.getTime() - System.currentTimeMillis();

        if (diff <= 0L) {
            return (int)(diff / 86_400_000L);
        } else {
            // a started day counts as a whole day
            int partialDay = diff % 86_400_000L == 0L ? 0 : 1;
            return (int)(diff / 86_400_000L + (long)partialDay);
        }
    }

    /**
     * Checks the licensee entry, which must be non-empty. If REQUIRED_LICENSEE is set, the entry
     * must equal it exactly; otherwise the entry is read as major.minor, and any value below 4.0
     * also needs a contact date later than CUTOFF_DATE. The status goes into holder and the return
     * value is true on success.
     */
    private static boolean checkVersion(LicenseConfig config, ValueHolder2<String> holder) {
        String licensee = config.getLicensee();
        String contact = config.getContact();

        try {
            if (StringUtils.isEmpty(licensee)) {
                holder.value = LicenseMessages.INVALID_VALUE;
                return false;
            }
        } catch (RuntimeException e) {
            throw e;
        }

        try {
            if (!StringUtils.isEmpty(LicenseMessages.REQUIRED_LICENSEE)) {
                try {
                    if (!StringUtils.isEqual(LicenseMessages.REQUIRED_LICENSEE, licensee)) {
                        holder.value = LicenseMessages.LICENSEE_MISMATCH;
                        return false;
                    } else {
                        holder.value = LicenseMessages.VALID;
                        return true;
                    }
                } catch (RuntimeException e) {
                    throw e;
                }
            } else {
                // Only the first two parts count. "4.2" gives 4.2 and passes, "3.9" needs the
                // contact date, "3.10" is rebuilt from 3 and 10 as "3.10" = 3.1, and "4.0.1"
                // becomes 4.0. A single part such as "5" fails with INVALID_VALUE.
                String[] parts = StringUtils.split(licensee, '.');
                if (parts.length < 2) {
                    holder.value = LicenseMessages.INVALID_VALUE;
                    return false;
                } else {
                    try {
                        int major = Integer.parseInt(parts[0]);
                        int minor = Integer.parseInt(parts[1]);
                        double version = NumberUtils.parseDouble(major + "." + minor, Locales.usLocale());

                        try {
                            if (version < 4.0D) {
                                if (StringUtils.isEmpty(contact)) {
                                    holder.value = LicenseMessages.LICENSEE_MISMATCH;
                                    return false;
                                }

                                // Only a contact date strictly after the cutoff passes; an equal
                                // date gives OUTDATED, and an unparsable one lands in the
                                // ParseException handler below.
                                if (dateFormat.parse(contact).after(dateFormat.parse(LicenseMessages.CUTOFF_DATE))) {
                                    holder.value = LicenseMessages.VALID;
                                    return true;
                                }

                                holder.value = LicenseMessages.OUTDATED;
                                return false;
                            }
                        } catch (RuntimeException e) {
                            throw e;
                        }

                        holder.value = LicenseMessages.VALID;
                        return true;
                    } catch (RuntimeException e) {
                        holder.value = LicenseMessages.INVALID_VALUE;
                        return false;
                    } catch (ParseException e) {
                        holder.value = LicenseMessages.INVALID_VALUE;
                        return false;
                    }
                }
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    @Nonnull
    private static LicenseType determineType(LicenseConfig config, ValueHolder2<String> statusHolder) {
        statusHolder.value = "";
        LicenseType type = LicenseType.DEVELOPER;
        String runtime = config.getRuntimeFlag();
        if (runtime != null) {
            try {
                if (Boolean.parseBoolean(runtime)) {
                    type = LicenseType.RUNTIME;
                } else {
                    type = LicenseType.DEVELOPER;
                }
            } catch (NumberFormatException e) {
                throw e;
            }
        }

        return applyRuntimeMode(config.getMode(), type, statusHolder);
    }

    @Nonnull
    private static LicenseType applyRuntimeMode(String mode, @Nonnull LicenseType currentType, ValueHolder2<String> statusHolder) {
        LicenseType result = currentType;

        try {
            if (!StringUtils.isEqual(mode, LicenseMessages.REQUIRED_MODE)) {
                result = LicenseType.INVALID;
                statusHolder.value = LicenseMessages.MODE_ERROR;
                statusHolder.value = LicenseMessages.MODE_ERROR_DETAIL;
            }
        } catch (NumberFormatException e) {
            throw e;
        }

        return result;
    }

    /**
     * Collects direct children of node type 1, ELEMENT_NODE in the DOM, in document order. A null
     * node gives an empty list, which is how a document that could not be read makes load return
     * null.
     */
    private static Iterable<Element> childElements(Node node) {
        ArrayList<Element> elements = new ArrayList();
        if (node != null) {
            Node child = node.getFirstChild();

            try {
                while(child != null) {
                    if (child.getNodeType() == 1) {
                        elements.add((Element)child);
                    }

                    child = child.getNextSibling();
                }
            } catch (NumberFormatException e) {
                throw e;
            }
        }

        return elements;
    }

    /**
     * Runs the checks in the order identity, expiry, licensee, type. The first failure stores an
     * INVALID result that uses the status text as both message and details, and a RuntimeException
     * during any check stores INVALID_VALUE. The toString call after each store is what prints an
     * INVALID message.
     */
    private static void initialize() {
        LicenseConfig config = LicenseConfig.load();
        if (config == null) {
            String missing = LicenseMessages.MISSING;
            // No license document found: the result has MISSING as message and details and no host
            // id or expiry.
            instance = new LicenseResult(LicenseChecker.LicenseType.INVALID, LicenseMessages.MISSING, (String)missing, (String)null, (String)null);
            instance.toString();
        } else {
            try {
                ValueHolder2<String> statusHolder = new ValueHolder2();
                if (!checkIdentity(config, statusHolder)) {
                    instance = new LicenseResult(LicenseChecker.LicenseType.INVALID, (String)statusHolder.value, (String)statusHolder.value, config.getHostId(), config.getExpiry());
                    instance.toString();
                } else if (checkExpiry(config, statusHolder)) {
                    instance = new LicenseResult(LicenseChecker.LicenseType.INVALID, (String)statusHolder.value, (String)statusHolder.value, config.getHostId(), config.getExpiry());
                    instance.toString();
                } else if (!checkVersion(config, statusHolder)) {
                    instance = new LicenseResult(LicenseChecker.LicenseType.INVALID, (String)statusHolder.value, (String)statusHolder.value, config.getHostId(), config.getExpiry());
                    instance.toString();
                } else {
                    LicenseType type = determineType(config, statusHolder);
                    if (type == LicenseChecker.LicenseType.INVALID) {
                        instance = new LicenseResult(LicenseChecker.LicenseType.INVALID, (String)statusHolder.value, (String)statusHolder.value, config.getHostId(), config.getExpiry());
                        instance.toString();
                    } else {
                        // The template is expanded only once every check has passed.
                        String message = expandTemplate(config);
                        // A RUNTIME result carries the status determineType left, normally the
                        // empty string, while a DEVELOPER result reports VALID.
                        if (type == LicenseChecker.LicenseType.RUNTIME) {
                            instance = new LicenseResult(type, (String)statusHolder.value, message, config.getHostId(), config.getExpiry());
                            instance.toString();
                        } else {
                            instance = new LicenseResult(type, LicenseMessages.VALID, message, config.getHostId(), config.getExpiry());
                            instance.toString();
                        }
                    }
                }
            } catch (RuntimeException e) {
                instance = new LicenseResult(LicenseChecker.LicenseType.INVALID, LicenseMessages.INVALID_VALUE, LicenseMessages.INVALID_VALUE, config.getHostId(), config.getExpiry());
                instance.toString();
            }
        }
    }

    static {
        // Runs once, when the class is initialized, so the result is in place before any static
        // method of this class returns.
        initialize();
    }

    @Deprecated
    @ApiMarker
    static enum LicenseType {
        INVALID(2),
        DEVELOPER(-41),
        RUNTIME(41);

        private final int value;

        private LicenseType(int value) {
            this.value = value;
        }

        int getValue() {
            return this.value;
        }

        static final LicenseType fromValue(int value) {
            int flag = Node.FLAG;
            LicenseType[] types = values();
            int length = types.length;

            for(int index = 0; index < length; ++index) {
                LicenseType e = types[index];

                try {
                    if (value == e.value) {
                        return e;
                    }
                } catch (IllegalArgumentException ex) {
                    throw ex;
                }

                if (flag != 0) {
                    break;
                }
            }

            // Reached when no constant carries the given code, e.g. fromValue(0).
            throw new IllegalArgumentException("Enum has no value " + value);
        }
    }

    @Deprecated
    @ApiMarker
    static final class LicenseResult {
        private static LicenseType previousType;
        private final LicenseType type;
        private final String message;
        private final String details;
        /**
         * Receives the lowercased host id from initialize.
         */
        private final String hash;
        private final String expiry;

        @Deprecated
        @Nonnull
        @ApiMarker
        final LicenseType getType() {
            return this.type;
        }

        LicenseResult(@Nonnull LicenseType type, String message, String details, String hash, String expiry) {
            // previousType starts as INVALID and is set to RUNTIME by every construction, so only
            // the first LicenseResult built keeps its requested type and every later one becomes
            // INVALID.
            this.type = previousType != LicenseChecker.LicenseType.RUNTIME ? type : LicenseChecker.LicenseType.INVALID;
            this.message = message;
            this.details = details;
            previousType = LicenseChecker.LicenseType.RUNTIME;
            this.hash = hash;
            this.expiry = expiry;
        }

        @Deprecated
        @ApiMarker
        final String getMessage() {
            return this.message;
        }

        @Deprecated
        @ApiMarker
        final String getDetails() {
            return this.details;
        }

        final String getHash() {
            return this.hash;
        }

        final String getValue() {
            return this.expiry;
        }

        @Override
        public String toString() {
            // Only INVALID results with a non-empty message print, and they do so on a new thread
            // so the caller does not wait for the write. The returned string is always empty.
            if (LicenseChecker.LicenseType.INVALID == this.type && !StringUtils.isEmpty(this.message)) {
                (new Thread(() -> {
                    System.err.println(this.message);
                })).start();
            }

            return "";
        }

        static {
            previousType = LicenseChecker.LicenseType.INVALID;
        }
    }

    /**
     * Wraps the parsed license tree; lookups search only the root's direct children by name and
     * return leaf text.
     */
    static final class LicenseConfig {
        private final LicenseSection root;

        private LicenseConfig(LicenseSection root) {
            this.root = root;
        }

        /**
         * Linear search that returns the first direct child of root with the given name, or null
         * when there is none.
         */
        private LicenseNode findType(String type) {
            Iterator iterator = this.root.children.iterator();

            try {
                LicenseNode child;
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    child = (LicenseNode)iterator.next();
                } while(!StringUtils.isEqual(child.getName(), type));

                return child;
            } catch (NumberFormatException e) {
                throw e;
            }
        }

        final String lookupValue(String type) {
            LicenseNode node = this.findType(type);
            // Null when the entry is absent or is a section rather than a leaf.
            return node != null ? this.textOf(node) : null;
        }

        private String textOf(LicenseNode node) {
            return node instanceof LicenseLeaf ? ((LicenseLeaf)node).getText() : null;
        }

        /**
         * Returns the texts of the same-named leaf children inside a named section; an absent
         * entry or a leaf gives an empty array.
         */
        final String[] lookupValues(String type, String childType) {
            int flag = Node.FLAG;
            LicenseNode node = this.findType(type);
            if (node != null && node instanceof LicenseSection) {
                LicenseSection section = (LicenseSection)node;
                ArrayList<String> values = new ArrayList();
                Iterator iterator = section.children.iterator();

                while(iterator.hasNext()) {
                    LicenseNode child = (LicenseNode)iterator.next();
                    if (StringUtils.isEqual(child.getName(), childType)) {
                        String text = this.textOf(child);
                        if (text != null) {
                            values.add(text);
                        }
                    }

                    if (flag != 0) {
                        break;
                    }
                }

                return (String[])values.toArray(new String[values.size()]);
            } else {
                return new String[0];
            }
        }

        final String getLicensee() {
            return this.lookupValue(LicenseMessages.KEY_LICENSEE);
        }

        final String getVersion() {
            return this.lookupValue(LicenseMessages.KEY_VERSION);
        }

        final String getMode() {
            return this.lookupValue(LicenseMessages.KEY_MODE);
        }

        final String getProduct() {
            return this.lookupValue(LicenseMessages.KEY_PRODUCT);
        }

        final String getEdition() {
            return this.lookupValue(LicenseMessages.KEY_EDITION);
        }

        final String getExpiry() {
            return this.lookupValue(LicenseMessages.KEY_EXPIRY);
        }

        final String[] getFeatures() {
            return this.lookupValues(LicenseMessages.SECTION_FEATURES, LicenseMessages.ITEM_FEATURE);
        }

        final String getRuntimeFlag() {
            return this.lookupValue(LicenseMessages.KEY_RUNTIME);
        }

        final String getSeats() {
            return this.lookupValue(LicenseMessages.KEY_SEATS);
        }

        final String getCount() {
            return this.lookupValue(LicenseMessages.KEY_COUNT);
        }

        final String getSupportLevel() {
            return this.lookupValue(LicenseMessages.KEY_SUPPORT);
        }

        final String getContact() {
            return this.lookupValue(LicenseMessages.KEY_CONTACT);
        }

        final String getSerial() {
            return this.lookupValue(LicenseMessages.KEY_SERIAL);
        }

        final String getTemplate() {
            return this.lookupValue(LicenseMessages.KEY_TEMPLATE);
        }

        final String getCompany() {
            return this.lookupValue(LicenseMessages.KEY_COMPANY);
        }

        final String getHostId() {
            String value = this.lookupValue(LicenseMessages.KEY_HOST);
            // Lowercasing means hex digits A to F arrive as a to f when verifySignature reads
            // them.
            return value != null ? value.toLowerCase() : value;
        }

        // the host id is an RSA signature over the SHA-1 digest of the signed payload
        final boolean verifySignature() {
            String hostId = this.getHostId();
            // A license without a host entry fails before any hashing.
            if (hostId == null) {
                return false;
            } else {
                String data = this.buildSignedPayload();
                String exponentText = "65537";
                String modulusText = "103941711693688048219079276766407487056767221733927537678925251602111997481186675015837581463260605070402816563896590401012186441472814368116015746826949549699148584086308729728059035562290693380374540685362715907971592689848945789970123655288526575306871867571764637153394465484011101238679628507083543649309";

                try {
                    BigInteger hexToDec = BigInteger.ZERO;
                    BigInteger base16 = new BigInteger("16");
                    char[] hostChars = hostId.toCharArray();
                    int charCount = hostChars.length;

                    // Reads the host id as a base-16 number one digit at a time: "1f" gives 1 * 16
                    // + 15 = 31, and an empty id gives zero.
                    for(int i = 0; i < charCount; ++i) {
                        char c = hostChars[i];
                        hexToDec = hexToDec.multiply(base16).add(BigInteger.valueOf((long)NumberUtils.parseIntWithRadix(Character.toString(c), NumberInputMode.HEX_NUMBER)));
                    }

                    BigInteger exponent = new BigInteger(exponentText);
                    BigInteger modulus = new BigInteger(modulusText);
                    // Raises that number to the public exponent modulo the modulus; the check
                    // passes only when the result equals the digest computed below.
                    BigInteger computedHashNum = hexToDec.modPow(exponent, modulus);
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    digest.update(data.getBytes("UTF-8"));
                    byte[] hashBytes = digest.digest();
                    BigInteger base256 = new BigInteger("256");
                    BigInteger storedHashNum = BigInteger.ZERO;
                    byte[] bytes = hashBytes;
                    int byteCount = hashBytes.length;

                    // Builds a non-negative big-endian integer from the SHA-1 digest; masking with
                    // 255 keeps Java's signed bytes from going negative, so byte -1 counts as 255.
                    for(int i = 0; i < byteCount; ++i) {
                        byte currentByte = bytes[i];
                        storedHashNum = storedHashNum.multiply(base256).add(BigInteger.valueOf((long)(currentByte & 255)));
                    }

                    return storedHashNum.equals(computedHashNum);
                } catch (NoSuchAlgorithmException e) {
                    return false;
                } catch (UnsupportedEncodingException e) {
                    return false;
                }
            }
        }

        /**
         * The signed text is a fixed prefix followed by the tree written as tags, so any change to
         * a name or a text changes the digest.
         */
        private String buildSignedPayload() {
            StringBuilder payload = new StringBuilder(1024);
            payload.append("agdjAEIbnnaeabmfaudfm_~+*+~_%57)%4123(30*###");
            this.appendNode(this.root, payload);
            return payload.toString();
        }

        private void appendNode(LicenseNode node, StringBuilder payload) {
            // Leaves out the host entry, since it holds the signature and cannot be part of the
            // text it signs. For example, leaves a = x and b = y under root R give
            // "<R><a>x</a><b>y</b></R>".
            if (!StringUtils.isEqual(node.getName(), LicenseMessages.KEY_HOST)) {
                payload.append('<').append(node.getName()).append('>');
                if (node instanceof LicenseLeaf) {
                    payload.append(((LicenseLeaf)node).getText());
                } else {
                    Iterator children = ((LicenseSection)node).children.iterator();

                    while(children.hasNext()) {
                        LicenseNode child = (LicenseNode)children.next();
                        this.appendNode(child, payload);
                    }
                }

                payload.append("</").append(node.getName()).append('>');
            }

        }

        /**
         * Uses the first top-level element whose local name is ROOT_ELEMENT. Each of its direct
         * child elements becomes a leaf holding getTextContent, which joins all nested text, so
         * nested elements are flattened. No matching element, or no document at all, gives null.
         */
        static LicenseConfig load() {
            Document document = readDocument();
            Iterator candidates = childElements(document).iterator();

            while(true) {
                while(candidates.hasNext()) {
                    Element rootCandidate = (Element)candidates.next();
                    if (StringUtils.isEqual(rootCandidate.getLocalName(), LicenseMessages.ROOT_ELEMENT)) {
                        LicenseSection root = new LicenseSection(LicenseMessages.ROOT_ELEMENT);
                        Iterator children = childElements(rootCandidate).iterator();

                        while(children.hasNext()) {
                            Element child = (Element)children.next();
                            String childName = child.getLocalName();
                            String childText = child.getTextContent();
                            root.children.add(new LicenseLeaf(childName, childText));
                        }

                        return new LicenseConfig(root);
                    }
                }

                return null;
            }
        }

        /**
         * Tries its sources in this order: the ResourceContext name, then, when a class loader is
         * available, the base-dir resource, DEFAULT_RESOURCE and FALLBACK_RESOURCE. Any exception
         * while parsing gives null.
         */
        private static Document readDocument() {
            InputStream stream = null;
            String resourcePathOverride = ResourceContext.INSTANCE.getName();
            if (!StringUtils.isEmpty(resourcePathOverride)) {
                try {
                    // The name's UTF-8 bytes become the stream, so this value is read as the
                    // document content itself, not as a path.
                    stream = new ByteArrayInputStream(resourcePathOverride.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }

            ClassLoader loader = ResourceContext.INSTANCE.getClassLoader2();

            if (stream == null && loader != null) {
                String basePathOverride = ResourceContext.INSTANCE.getBaseDir();
                if (basePathOverride != null) {
                    stream = loader.getResourceAsStream(basePathOverride);
                }

                if (stream == null) {
                    stream = loader.getResourceAsStream(LicenseMessages.DEFAULT_RESOURCE);
                }

                if (stream == null) {
                    stream = loader.getResourceAsStream(LicenseMessages.FALLBACK_RESOURCE);
                }
            }

            if (stream == null) {
                return null;
            }

            try {
                return DocumentLoader.parse((InputStream)stream);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Named entry with text; it is the only node kind load puts under the root.
         */
        static final class LicenseLeaf extends LicenseNode {
            private final String text;

            LicenseLeaf(String name, String text) {
                super(name);
                this.text = text;
            }

            final String getText() {
                return this.text;
            }
        }

        /**
         * Named container whose children appendNode writes in list order.
         */
        static final class LicenseSection extends LicenseNode {
            ArrayList<LicenseNode> children = new ArrayList();

            LicenseSection(String name) {
                super(name);
            }
        }

        abstract static class LicenseNode {
            private final String name;

            protected LicenseNode(String name) {
                this.name = name;
            }

            final String getName() {
                return this.name;
            }
        }
    }
}

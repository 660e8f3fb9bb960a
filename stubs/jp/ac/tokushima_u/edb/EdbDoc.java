/*
 * Stand-in written for this project: a small replacement for a document-model library that this
 * project cannot get. It holds a tree of contents (text, containers such as tables, lists and
 * paragraphs, HTML tags) with their attributes, and prints it through an engine ("HTML" here,
 * "XLSX" and spreadsheets elsewhere). Only the members the program calls, and those the other
 * stand-in engines walk, are here.
 *
 * Texts and attributes are immutable, and a node keeps no link to its parents, so one node may sit
 * in several trees (the program never changes a shared constant such as BlankCell).
 */
package jp.ac.tokushima_u.edb;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.tokushima_u.edb.doc.HTML;

public class EdbDoc {

	/** A printer of contents: begin, then print/puts any number of times, then end. */
	public interface Engine {
		void begin(String name);

		void print(EdbDoc.Content c);

		void puts(String s);

		void end();
	}

	private final Engine engine;

	private EdbDoc(Engine engine) {
		this.engine = engine;
	}

	/** "HTML" prints XHTML in UTF-8 to ps; "XLSX" writes a workbook to ps at its end. */
	public static EdbDoc getInstance(EDB edb, String type, PrintStream ps) {
		if("HTML".equalsIgnoreCase(type)) return new EdbDoc(new HTMLEngine(ps));
		if("XLSX".equalsIgnoreCase(type)) return new EdbDoc(new EdbDocXLSX(ps));
		throw new IllegalArgumentException("unknown document type: " + type);
	}

	public static EdbDoc getInstance(EDB edb, Engine engine) {
		return new EdbDoc(engine);
	}

	public Engine getEngine() {
		return engine;
	}

	public void print(Content c) {
		if(c != null) engine.print(c);
	}

	public void puts(String s) {
		if(s != null) engine.puts(s);
	}

	// ---- attributes ----

	/** Anything that may be given to a content as an attribute. */
	public interface AttributeSpi {
	}

	/**
	 * A typed attribute with a value (colours, alignment, size ...) or without one (NoWrap).
	 * Immutable.
	 */
	public static class Attribute implements AttributeSpi {
		public enum Type {
			ForegroundColor, BackgroundColor, NoWrap, TextAlign, CellAlign, TextSize, TextWeight,
			CellType, ListingType
		}

		public static final Attribute NoWrap = new Attribute(Type.NoWrap, null);

		private final Type type;
		private final String value;

		public Attribute(Type type, String value) {
			this.type = type;
			this.value = value;
		}

		public Type getType() {
			return type;
		}

		public String getValue() {
			return value;
		}
	}

	/** Horizontal and/or vertical alignment of the text in a box (value: the constant's name). */
	public static class TextAlign extends Attribute {
		public static final TextAlign Left = new TextAlign("Left", "left", null);
		public static final TextAlign Center = new TextAlign("Center", "center", null);
		public static final TextAlign Right = new TextAlign("Right", "right", null);
		public static final TextAlign Top = new TextAlign("Top", null, "top");
		public static final TextAlign Bottom = new TextAlign("Bottom", null, "bottom");
		public static final TextAlign TopLeft = new TextAlign("TopLeft", "left", "top");
		public static final TextAlign MiddleLeft = new TextAlign("MiddleLeft", "left", "middle");
		public static final TextAlign MiddleCenter = new TextAlign("MiddleCenter", "center", "middle");
		public static final TextAlign MiddleRight = new TextAlign("MiddleRight", "right", "middle");

		/** CSS text-align value, or null. */
		public final String horizontal;
		/** CSS vertical-align value, or null. */
		public final String vertical;

		TextAlign(String name, String horizontal, String vertical) {
			this(Type.TextAlign, name, horizontal, vertical);
		}

		TextAlign(Type type, String name, String horizontal, String vertical) {
			super(type, name);
			this.horizontal = horizontal;
			this.vertical = vertical;
		}
	}

	/** Alignment of a table cell's content. */
	public static class CellAlign extends TextAlign {
		public static final CellAlign MiddleCenter = new CellAlign(TextAlign.MiddleCenter);

		CellAlign(TextAlign a) {
			super(Type.CellAlign, a.getValue(), a.horizontal, a.vertical);
		}
	}

	/** Font size in percent (value: e.g. "95%"). */
	public static class TextSize extends Attribute {
		public static final TextSize p80 = new TextSize(80);
		public static final TextSize p85 = new TextSize(85);
		public static final TextSize p90 = new TextSize(90);
		public static final TextSize p95 = new TextSize(95);
		public static final TextSize p100 = new TextSize(100);
		public static final TextSize p110 = new TextSize(110);
		public static final TextSize p120 = new TextSize(120);
		public static final TextSize p150 = new TextSize(150);
		public static final TextSize p200 = new TextSize(200);

		TextSize(int percent) {
			super(Type.TextSize, percent + "%");
		}
	}

	/** Font weight (value: "normal" or "bold"). */
	public static class TextWeight extends Attribute {
		public static final TextWeight Normal = new TextWeight("normal");
		public static final TextWeight Bold = new TextWeight("bold");

		TextWeight(String value) {
			super(Type.TextWeight, value);
		}
	}

	/** Header marks a header cell (th). */
	public static class CellType extends Attribute {
		public static final CellType Header = new CellType("Header");

		CellType(String value) {
			super(Type.CellType, value);
		}
	}

	/** The kind of a Listing: bullets (ul) or definitions (dl). */
	public static class ListingType extends Attribute {
		public static final ListingType Unordered = new ListingType("Unordered");
		public static final ListingType Definition = new ListingType("Definition");

		ListingType(String value) {
			super(Type.ListingType, value);
		}
	}

	/** Content types of containers. */
	public enum CT {
		Division, Paragraph, Block, Listing, UnorderedList, ListItem, DefinitionTerm,
		DefinitionDescription, Table, TableTitle, TableHead, TableBody, TableRow, TableCell, Heading,
		Image, Link
	}

	// ---- contents ----

	public static abstract class Content {
		/** The plain text of this node and its descendants. */
		public abstract String getText();

		/** A copy that may be changed without touching this one. */
		public abstract Content duplicate();

		/** A link (CT.Link) to href holding this content. */
		public Container linkTo(String href, AttributeSpi... attrs) {
			Container link = new Container(CT.Link, attrs);
			link.ref = href;
			return link.add(this);
		}

		/** A new container of the given type holding this content. */
		public Container enclosedBy(CT type, AttributeSpi... attrs) {
			return new Container(type, attrs).add(this);
		}

		/** A new HTML tag of the given name holding this content. */
		public Container enclosedBy(String tagName, AttributeSpi... attrs) {
			return new HTML.Tag(tagName, attrs).add(this);
		}

		/** This content with the attributes: a block (span) holding it; this one is unchanged. */
		public Container add(AttributeSpi... attrs) {
			return new Container(CT.Block, attrs).add(this);
		}

		/** add(a ForegroundColor attribute); a null or empty colour adds nothing. */
		public Container fgc(String color) {
			return add(color == null || color.isEmpty() ? null : new Attribute(Attribute.Type.ForegroundColor, color));
		}

		/** add(a BackgroundColor attribute); a null or empty colour adds nothing. */
		public Container bgc(String color) {
			return add(color == null || color.isEmpty() ? null : new Attribute(Attribute.Type.BackgroundColor, color));
		}

		/** Prints this content through the document's engine. */
		public void print(EdbDoc doc) {
			doc.print(this);
		}
	}

	/** Text, escaped on output; "\n" is a line break. Immutable. */
	public static class Text extends Content {
		public static final Text NewLine = new Text("\n");
		public static final Text Space = new Text(" ");
		/** Empty text: makes an element non-empty (so it gets an end tag) without showing anything. */
		public static final Text Blank = new Text("");

		private final String text;

		public Text(CharSequence text) {
			this.text = text != null ? text.toString() : "";
		}

		@Override
		public String getText() {
			return text;
		}

		@Override
		public Text duplicate() {
			return this;
		}
	}

	/** Text printed as it is (no escaping). Immutable. */
	public static class RawText extends Content {
		public static final RawText NewLine = new RawText("\n");

		private final String raw;
		private final String text;

		public RawText(String raw) {
			this(raw, raw);
		}

		protected RawText(String raw, String text) {
			this.raw = raw != null ? raw : "";
			this.text = text != null ? text : "";
		}

		/** The text as it is printed. */
		public String getRawText() {
			return raw;
		}

		@Override
		public String getText() {
			return text;
		}

		@Override
		public RawText duplicate() {
			return this;
		}
	}

	/** Relative column widths of a table (for spreadsheets and colgroup). Immutable. */
	public static class TableWidth extends Content {
		private final double total;
		private final double[] widths;

		public TableWidth(double total, double... widths) {
			this.widths = widths != null ? widths.clone() : new double[0];
			if(total <= 0) {
				total = 0;
				for(double w : this.widths) total += w;
			}
			this.total = total;
		}

		/** The total given, or the sum of the widths when that total is not above 0. */
		public double getTotal() {
			return total;
		}

		public double[] getWidths() {
			return widths.clone();
		}

		@Override
		public String getText() {
			return "";
		}

		@Override
		public TableWidth duplicate() {
			return this;
		}
	}

	/** A node holding children and attributes; its type says how it prints. */
	public static class Container extends Content {
		private final CT type;
		private final List<AttributeSpi> attrs = new ArrayList<>();
		private final List<Content> children = new ArrayList<>();
		private int rowSpan = 1;
		private int colSpan = 1;
		private int level = 1;
		String ref; // href of a link, src of an image
		private String name; // table name
		private boolean inline; // made by repeat: added as its children

		public Container() {
			this.type = null;
		}

		public Container(Content... cons) {
			this.type = null;
			addContents(cons);
		}

		public Container(CT type) {
			this.type = type;
		}

		public Container(CT type, AttributeSpi... attrs) {
			this.type = type;
			addAttributes(attrs);
		}

		public Container(CT type, Content... cons) {
			this.type = type;
			addContents(cons);
		}

		private void addContents(Content[] cons) {
			if(cons == null) return;
			for(Content c : cons) {
				if(c instanceof Container && ((Container)c).inline) children.addAll(((Container)c).children);
				else if(c != null) children.add(c);
			}
		}

		private void addAttributes(AttributeSpi[] as) {
			if(as == null) return;
			for(AttributeSpi a : as) {
				if(a != null) attrs.add(a);
			}
		}

		/** Adds the contents (nulls are skipped); returns the container. */
		public Container add(Content... cons) {
			addContents(cons);
			return this;
		}

		/** Adds the attributes (nulls are skipped); returns the container. */
		@Override
		public Container add(AttributeSpi... as) {
			addAttributes(as);
			return this;
		}

		public Container addText(CharSequence text) {
			return add(new Text(text));
		}

		/** Adds n times the content. */
		public Container repeatAdd(int n, Content con) {
			for(int i = 0; i < n; i++) addContents(new Content[] { con });
			return this;
		}

		public boolean hasContent() {
			return !children.isEmpty();
		}

		public Container setRowSpan(int n) {
			rowSpan = Math.max(1, n);
			return this;
		}

		public Container setColSpan(int n) {
			colSpan = Math.max(1, n);
			return this;
		}

		public CT getContentType() {
			return type;
		}

		public List<Content> getChildren() {
			return Collections.unmodifiableList(children);
		}

		public List<AttributeSpi> getAttributes() {
			return Collections.unmodifiableList(attrs);
		}

		public int getRowSpan() {
			return rowSpan;
		}

		public int getColSpan() {
			return colSpan;
		}

		public boolean isHeaderCell() {
			return type == CT.TableCell && attrs.contains(CellType.Header);
		}

		/** The heading level (1-6) of a Heading. */
		public int getLevel() {
			return level;
		}

		/** The href of a Link or the src of an Image. */
		public String getReference() {
			return ref;
		}

		/** For a table: the name given to createTable(String), else the text of its title. */
		public String getTableName() {
			if(type != CT.Table) return null;
			if(name != null) return name;
			for(Content c : children) {
				if(c instanceof Container && ((Container)c).type == CT.TableTitle) return c.getText();
			}
			return null;
		}

		/** The listing type of a Listing (Unordered when none was given). */
		public ListingType getListingType() {
			if(type == CT.UnorderedList) return ListingType.Unordered;
			ListingType lt = ListingType.Unordered;
			for(AttributeSpi a : attrs) {
				if(a instanceof ListingType) lt = (ListingType)a;
			}
			return lt;
		}

		@Override
		public String getText() {
			StringBuilder sb = new StringBuilder();
			for(Content c : children) sb.append(c.getText());
			return sb.toString();
		}

		/** A deep copy (of containers; immutable leaves are shared). */
		@Override
		public Container duplicate() {
			Container c = newInstance();
			c.attrs.addAll(attrs);
			for(Content ch : children) c.children.add(ch.duplicate());
			c.rowSpan = rowSpan;
			c.colSpan = colSpan;
			c.level = level;
			c.ref = ref;
			c.name = name;
			return c;
		}

		/** An empty container of the same kind, for duplicate. */
		protected Container newInstance() {
			return new Container(type);
		}
	}

	// ---- factories ----

	/**
	 * A content holding n times con. Added into a container, it adds its children there (so
	 * repeated cells sit directly in their row).
	 */
	public static Container repeat(int n, Content con) {
		Container c = new Container().repeatAdd(n, con);
		c.inline = true;
		return c;
	}

	public static Container createTable() {
		return new Container(CT.Table);
	}

	public static Container createTable(AttributeSpi... attrs) {
		return new Container(CT.Table, attrs);
	}

	/** A table with a name (the sheet name in spreadsheets). */
	public static Container createTable(String name, AttributeSpi... attrs) {
		Container c = new Container(CT.Table, attrs);
		c.name = name;
		return c;
	}

	public static Container createTableTitle(CharSequence title, AttributeSpi... attrs) {
		return new Container(CT.TableTitle, attrs).add(new Text(title));
	}

	public static Container createTableHead(AttributeSpi... attrs) {
		return new Container(CT.TableHead, attrs);
	}

	public static Container createTableBody(AttributeSpi... attrs) {
		return new Container(CT.TableBody, attrs);
	}

	public static Container createTableRow(AttributeSpi... attrs) {
		return new Container(CT.TableRow, attrs);
	}

	public static Container createCell() {
		return new Container(CT.TableCell);
	}

	public static Container createCell(AttributeSpi... attrs) {
		return new Container(CT.TableCell, attrs);
	}

	public static Container createCell(CharSequence text, AttributeSpi... attrs) {
		return createCell(attrs).add(new Text(text));
	}

	public static Container createCell(Content con, AttributeSpi... attrs) {
		return createCell(attrs).add(con);
	}

	/** A cell spanning rows x cols. */
	public static Container createCell(int rows, int cols, AttributeSpi... attrs) {
		Container c = createCell(attrs);
		c.rowSpan = Math.max(1, rows);
		c.colSpan = Math.max(1, cols);
		return c;
	}

	public static Container createCell(int rows, int cols, CharSequence text, AttributeSpi... attrs) {
		return createCell(rows, cols, attrs).add(new Text(text));
	}

	/** An empty cell. */
	public static final Container BlankCell = createCell();

	public static Container createHeading(int level, AttributeSpi... attrs) {
		Container c = new Container(CT.Heading, attrs);
		c.level = Math.min(6, Math.max(1, level));
		return c;
	}

	public static Container createHeading(int level, CharSequence text, AttributeSpi... attrs) {
		return createHeading(level, attrs).add(new Text(text));
	}

	public static Container createHeading(int level, Content con, AttributeSpi... attrs) {
		return createHeading(level, attrs).add(con);
	}

	public static Container createListing(AttributeSpi... attrs) {
		return new Container(CT.Listing, attrs);
	}

	public static Container createListItem() {
		return new Container(CT.ListItem);
	}

	public static Container createListItem(AttributeSpi... attrs) {
		return new Container(CT.ListItem, attrs);
	}

	public static Container createListItem(CharSequence text, AttributeSpi... attrs) {
		return createListItem(attrs).add(new Text(text));
	}

	public static Container createDefinitionTerm(AttributeSpi... attrs) {
		return new Container(CT.DefinitionTerm, attrs);
	}

	public static Container createDefinitionDescription(AttributeSpi... attrs) {
		return new Container(CT.DefinitionDescription, attrs);
	}

	public static Container createParagraph() {
		return new Container(CT.Paragraph);
	}

	public static Container createParagraph(AttributeSpi... attrs) {
		return new Container(CT.Paragraph, attrs);
	}

	public static Container createParagraph(CharSequence text, AttributeSpi... attrs) {
		return createParagraph(attrs).add(new Text(text));
	}

	public static Container createBlock() {
		return new Container(CT.Block);
	}

	public static Container createBlock(AttributeSpi... attrs) {
		return new Container(CT.Block, attrs);
	}

	public static Container createBlock(CharSequence text, AttributeSpi... attrs) {
		return createBlock(attrs).add(new Text(text));
	}

	public static Container createBlock(Content con, AttributeSpi... attrs) {
		return createBlock(attrs).add(con);
	}

	/** An image of the given source. */
	public static Container createImage(String src, AttributeSpi... attrs) {
		Container c = new Container(CT.Image, attrs);
		c.ref = src;
		return c;
	}

}

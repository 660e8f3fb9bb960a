/*
 * Stand-in written for this project: a small replacement for the HTML part of a document
 * library that this project cannot get. Tags, attributes and inline styles for EdbDoc contents,
 * with the few form and style helpers the program calls.
 */
package jp.ac.tokushima_u.edb.doc;

import jp.ac.tokushima_u.edb.EdbDoc;

/**
 * Builds HTML elements, attributes and inline styles on top of EdbDoc containers and raw text. Tag
 * keeps its tag name and hands its attributes to EdbDoc.Container with a null CT. Attr and Style
 * hold name and value pairs, and a null value becomes an empty string. The input helpers make an
 * input tag with its type, an optional name and a value taken from the content's text (empty for
 * null), then add the caller's attributes. createStyleSheet writes each line plus a newline inside
 * a style element, with null lines written as empty.
 */
public class HTML {

	private HTML() {
	}

	/** An element of any tag name. */
	public static class Tag extends EdbDoc.Container {
		private final String tagName;

		public Tag(String tagName, EdbDoc.AttributeSpi... attrs) {
			super((EdbDoc.CT)null, attrs);
			this.tagName = tagName;
		}

		public String getTagName() {
			return tagName;
		}

		@Override
		public Tag add(EdbDoc.Content... cons) {
			return (Tag)super.add(cons);
		}

		@Override
		public Tag addText(CharSequence text) {
			return (Tag)super.addText(text);
		}

		@Override
		protected EdbDoc.Container newInstance() {
			return new Tag(tagName);
		}
	}

	/** An HTML attribute name="value". Immutable. */
	public static class Attr implements EdbDoc.AttributeSpi {
		public static final Attr Class_contents = v_class("contents");
		public static final Attr Disabled = new Attr("disabled", "disabled");
		public static final Attr Selected = new Attr("selected", "selected");
		public static final Attr Target_blank = new Attr("target", "_blank");
		public static final Attr Target_top = new Attr("target", "_top");
		public static final Attr Width_p100 = v_width("100%");

		private final String name;
		private final String value;

		public Attr(String name, String value) {
			this.name = name;
			this.value = value != null ? value : "";
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public static Attr v_alt(String v) {
			return new Attr("alt", v);
		}

		public static Attr v_class(String v) {
			return new Attr("class", v);
		}

		public static Attr v_height(String v) {
			return new Attr("height", v);
		}

		public static Attr v_href(String v) {
			return new Attr("href", v);
		}

		public static Attr v_id(String v) {
			return new Attr("id", v);
		}

		public static Attr v_language(String v) {
			return new Attr("language", v);
		}

		public static Attr v_name(String v) {
			return new Attr("name", v);
		}

		public static Attr v_onclick(String v) {
			return new Attr("onclick", v);
		}

		public static Attr v_size(int v) {
			return new Attr("size", Integer.toString(v));
		}

		public static Attr v_src(String v) {
			return new Attr("src", v);
		}

		public static Attr v_title(String v) {
			return new Attr("title", v);
		}

		public static Attr v_type(String v) {
			return new Attr("type", v);
		}

		public static Attr v_value(String v) {
			return new Attr("value", v);
		}

		public static Attr v_width(String v) {
			return new Attr("width", v);
		}
	}

	/** One inline style property, property:value. Immutable. */
	public static class Style implements EdbDoc.AttributeSpi {
		public static final Style Border_none = new Style("border", "none");
		public static final Style Display_inline = new Style("display", "inline");
		public static final Style Display_none = new Style("display", "none");
		public static final Style TextIndent_0em = v_textIndent("0em");
		public static final Style TextIndent_1em = v_textIndent("1em");
		public static final Style Width_p100 = v_width("100%");

		private final String property;
		private final String value;

		public Style(String property, String value) {
			this.property = property;
			this.value = value != null ? value : "";
		}

		public String getProperty() {
			return property;
		}

		public String getValue() {
			return value;
		}

		public static Style v_height(String v) {
			return new Style("height", v);
		}

		public static Style v_textIndent(String v) {
			return new Style("text-indent", v);
		}

		public static Style v_width(String v) {
			return new Style("width", v);
		}
	}

	/** Text printed as it is (no escaping). */
	public static class RawText extends EdbDoc.RawText {
		public static final RawText NewLine = new RawText("\n");
		public static final RawText Tab = new RawText("\t");
		public static final RawText NBSpace = new RawText("&#160;", " ");

		public RawText(String raw) {
			super(raw);
		}

		protected RawText(String raw, String text) {
			super(raw, text);
		}
	}

	/** input type="button" with the label as its value. */
	public static Tag createInput_button(EdbDoc.Content label, EdbDoc.AttributeSpi... attrs) {
		return createInput("button", null, label, attrs);
	}

	/** input type="submit" with the label as its value. */
	public static Tag createInput_submit(EdbDoc.Content label, EdbDoc.AttributeSpi... attrs) {
		return createInput("submit", null, label, attrs);
	}

	/** input type="hidden" name=name value=value. */
	public static Tag createInput_hidden(String name, EdbDoc.Content value, EdbDoc.AttributeSpi... attrs) {
		return createInput("hidden", name, value, attrs);
	}

	private static Tag createInput(String type, String name, EdbDoc.Content value, EdbDoc.AttributeSpi... attrs) {
		Tag tag = new Tag("input", Attr.v_type(type));
		if(name != null) tag.add(Attr.v_name(name));
		tag.add(Attr.v_value(value != null ? value.getText() : ""));
		tag.add(attrs);
		return tag;
	}

	/** A style element holding the lines as they are, one per line. */
	public static Tag createStyleSheet(String... lines) {
		Tag tag = new Tag("style", Attr.v_type("text/css"));
		tag.add(new RawText("\n"));
		for(String line : lines) {
			tag.add(new RawText((line != null ? line : "") + "\n"));
		}
		return tag;
	}

}

/*
 * Wraps a slash-separated path string and reaches the real file system by resolving it against the
 * shared static UnixTopDir. Path arithmetic (parent, name, extension, canonical form, ancestry)
 * works on the string alone. Every disk method goes through getUnixFile and first checks isValid;
 * when the path text is not valid it returns false, 0 or null instead of touching the disk.
 * Replication copies into a temporary file beside the target and then renames it. Files can also
 * be created while the enclosing folder keeps its modification time.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.TextUtility;

/**
 * FILEオブジェクトの拡張．
 *  ＜重要＞　pathは常に unix
 *
 */
public class MT4File implements Comparable<MT4File>, Serializable {

	static final String	BrowseServerURL = "https://docs.example/o/0-集積/@第4期評価";
	static final String Type73InsideTop = "/i/0-集積/@第4期評価";
	static final String Type73OutsideTop  = "/o/0-集積/@第4期評価";

	
	public static String	t73realm = null;

	/**
	 * Top folder shared by all instances, under which every path is looked up; while it is null,
	 * File(null, path) uses the path as it stands.
	 */
	public static File	UnixTopDir = null;
	
	public static MT4File root() {
		// The root is the bare separator, so on Unix this is "/" and concatenate builds absolute
		// paths from it.
		return new MT4File(File.separator);
	}

	public String getParent() {
		return new File(path).getParent();
	}

	public MT4File getParentMT4File() {
		// When the path has no parent, File.getParent gives null and the result wraps a null path.
		return new MT4File(new File(path).getParent());
	}

	public String getName() {
		return new File(path).getName();
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}
	
	public final boolean isValid() {
		return TextUtility.textIsValid(path);
	}
	
	static final int	BufferSize = 65536;
	static final int	CompareSize = 4;
	private String		path;

	public MT4File() {
		path = "";
	}
	
	public MT4File(String p) {
		path = p;
	}

	public MT4File(String parent, String p) {
		path = new File(parent,p).getPath();
	}

	public MT4File(MT4File parent, String p) {
		path = new File(parent.getPath(),p).getPath();
	}

	@Override
	public int compareTo(MT4File o) {
		boolean o_isValid = (o!=null) && o.isValid();
		if(!isValid()) {
			if(!o_isValid) return 0;
			else return -1;
		}
		if(!o_isValid) return 1;
		return path.compareTo(o.path);
	}
	
	@Override
	public int hashCode() {
		// Returns 0 for every invalid path, which matches equals treating all invalid paths as
		// equal.
		if(!isValid()) return 0;
		return path.hashCode();
	}
	
	/**
	 * Two invalid paths are equal, and so are an invalid path and null; a valid path is never
	 * equal to either.
	 */
	public boolean equals(MT4File o) {
		boolean o_isValid = (o!=null) && o.isValid();
		if(!isValid()) return !o_isValid;
		if(!o_isValid) return false;
		return path.equals(o.path);
	 }
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof MT4File) return equals((MT4File)o);
		return false;
	 }

	public MT4File concatenate(String p) {
		while(p.startsWith(File.separator)) p = p.substring(1);
		return new MT4File(this,p);
	}

	public MT4File replaceName(String name) {
		String dir = new File(path).getParent();
		// A bare name has no parent, so the new name replaces the whole path.
		if(dir==null) return new MT4File(name);
		return new MT4File(dir,name);
	}

	public MT4File getCanonicalMT4File() {
		// An invalid path gives the empty path rather than null.
		if(!isValid()) return new MT4File();
		String p = path, p2;
		// Each loop repeats until a pass changes nothing, because one replaceAll pass does not see
		// matches formed by its own output; e.g. "a/b/c/../../d" becomes "a/b/../d" on the first
		// pass of the second loop and "a/d" on the next.
		do {
			p2 = p;
			p = p.replaceAll("/\\./","/").replaceAll("^\\./","").replaceAll("/\\.$","");
		} while(!p2.equals(p));
		do {
			p2 = p;
			p = p.replaceAll("/[^/]+/\\.\\./","/").replaceAll("^[^/]+/\\.\\./","").replaceAll("/[^/]+/\\.\\.$","");
		} while(!p2.equals(p));
		return new MT4File(p);
	}

	public String getUnixPath() {
		// Paths are joined under UnixTopDir even when they start with a separator, so "/x" maps to
		// UnixTopDir/x.
		return isValid() ? new File(UnixTopDir,path).getPath() : null;
	}
	
	public File getUnixFile() {
		return isValid() ? new File(UnixTopDir,path) : null;
	}

	public boolean exists() {
		return isValid() && getUnixFile().exists();
	}

	public boolean isFile() {
		return isValid() && getUnixFile().isFile();
	}

	public boolean isDirectory() {
		return isValid() && getUnixFile().isDirectory();
	}

	public boolean isAncestorOf(MT4File fn) {
		if(!isValid() || !fn.isValid()) return false;
		// The separator is appended, unless the path (the root) ends with it, so "/ab" is not taken
		// as an ancestor of "/abc", and no path is its own ancestor.
		return fn.path.startsWith(path.endsWith(File.separator) ? path : path + File.separator) && !fn.path.equals(path);
	}

	public boolean isParentOf(MT4File fn) {
		if(!isValid() || !fn.isValid()) return false;
		// Compares by string, so "/a" is parent of "/a/b" but not of "/a/./b".
		return this.equals(fn.getParentMT4File());
	}

	public String getDescendantPath(MT4File ancestor) {
		// Returns the part below the ancestor, e.g. ancestor "/a" and this "/a/b/c" give "b/c"; it
		// returns null when ancestor is not a proper ancestor.
		if(!ancestor.isAncestorOf(this)) return null;
		String prefix = ancestor.path.endsWith(File.separator) ? ancestor.path : ancestor.path + File.separator;
		if(path.startsWith(prefix)) return path.substring(prefix.length());
		return null;
	}

	public boolean delete() {
		return isValid() && getUnixFile().delete();
	}

	public boolean mkdir() {
		return isValid() && getUnixFile().mkdir();
	}

	public boolean mkdirs() {
		return isValid() && getUnixFile().mkdirs();
	}

	public long length() {
		return isValid() ? getUnixFile().length() : 0;
	}

	public long lastModified() {
		return isValid() ? getUnixFile().lastModified() : 0;
	}

	public boolean setLastModified(long lm) {
		if(!isValid()) return false;
		// When the time already matches, true is returned without a write to the disk.
		if(lastModified()==lm) return true;
		return getUnixFile().setLastModified(lm);
	}

	public String[] list() {
		if(!isValid()) return null;
		return getUnixFile().list();
	}

	public String[] sortedList() {
		if(!isValid()) return null;
		String[] list = getUnixFile().list();
		if(list!=null && list.length>1) Arrays.sort(list,new Comparator<String>(){
			@Override
			public int compare(String o1,String o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});
		return list;
	}

	/**
	 * A time of 0 means now. A missing file is created empty first, which needs its folder to
	 * exist; otherwise FileOutputStream throws and false is returned.
	 */
	public boolean touch(long lm) {
		try {
			if(lm==0) lm = ChronoUtility.nowAsEpochMillisecond();
			if(!exists()) {
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(getUnixFile()));
				out.close();
			}
			return setLastModified(lm);
		} catch (IOException ex) {
			System.err.println(ex);
			return false;
		}
	}

	public String getBaseName() {
		String name = getName();
		// Requiring idx>0 keeps a leading dot as part of the name, so ".profile" has base
		// ".profile" and no extension; "a.tar.gz" gives base "a.tar".
		int idx = name.lastIndexOf(".");
		if(idx>0) name = name.substring(0,idx);
		return name;
	}

	public String getExtension() {
		String ext = getName();
		int idx = ext.lastIndexOf(".");
		if(idx>0) return ext.substring(idx+1);
		return "";
	}

	public MT4File replaceExtension(String ext) {
		// A name without an extension gains one: "readme" with "txt" becomes "readme.txt".
		return replaceName(getBaseName() + "." + ext);
	}

	
	public static String urlEncoded(String path) {
		if(!TextUtility.textIsValid(path)) return "";
		StringBuilder sb = new StringBuilder();
		// The negative limit keeps empty segments, so leading, trailing and doubled slashes
		// survive. Each space is written as a literal %20 between separately encoded pieces, e.g.
		// "a b/c" becomes enc("a")+"%20"+enc("b")+"/"+enc("c").
		String[] dirs = path.split("/",-2); int n=0;
		for(String dir : dirs) {
			if(n>0) sb.append("/");
			String[] parts = dir.split(" ",-2);
			for(int i=0;i<parts.length-1;i++) 
				sb.append(TextUtility.textURLEncode(parts[i]) + "%20");
			if(parts.length>=1)
				sb.append(TextUtility.textURLEncode(parts[parts.length-1]));
			n++;
		}
		return sb.toString();
	}

	public String urlEncoded() { 
		return urlEncoded(getPath()); 
	}

	public String getFolderIconPath() { return "/icons/folder.png"; }
	public String getURLIconPath() { return "/icons/type73-url.png"; }

	public String getFileIconPath() {
		String iconpath = "/icons/text.png";
		String ext = getExtension();
		// The extension is matched in lower case; a name with no extension or an unlisted one
		// keeps the plain text icon.
		if(TextUtility.textIsValid(ext)) {
			switch(ext.toLowerCase()) {
			case "doc" :
			case "docx" :
			case "rtf" :
				iconpath = "/icons/type73-word.png";
				break;
			case "xls" :
			case "xlsx" :
			case "csv" :
				iconpath = "/icons/type73-excel.png";
				break;
			case "ppt" :
			case "pptx" :
				iconpath = "/icons/type73-ppt.png";
				break;
			case "jtd" :
				iconpath = "/icons/type73-jtd.png";
				break;
			case "pdf" :
				iconpath = "/icons/type73-pdf.png";
				break;
			case "url" :
				iconpath = "/icons/type73-url.png";
				break;
			case "jpg" :
			case "jpeg" :
			case "png" :
			case "gif" :	
				iconpath = "/icons/image2.png";
				break;
			case "html" :	
				iconpath = "/icons/layout.png";
				break;
			default:
				break;
			}
		}
		return iconpath;
	}

	public static void createFileWithoutFolderTimestampUpdate(MT4File file,Consumer<MT4File> creator) {
		// The folder's time is read before the creator runs and written back afterwards, so adding
		// the file does not change the folder's modification time.
		MT4File enFolder = file.getParentMT4File();
		long enFolderLastModified = enFolder.lastModified();
		creator.accept(file);
		enFolder.setLastModified(enFolderLastModified);
	}

	private boolean match(Set<String> s_prefixes,Set<String> s_postfixes,Set<String> s_exts) {
		// Each non-empty set is a filter that must pass: prefixes and postfixes are tested against
		// the trimmed base name, and the lower-cased extension must be in s_exts, so its entries
		// must be lower case to match. A null or empty set imposes nothing.
		String name = getBaseName().trim();
		if(s_prefixes!=null && !s_prefixes.isEmpty()) {
			boolean match = false;
			for(String s : s_prefixes) if(name.startsWith(s)) {
				match = true; break;
			}
			if(!match) return false;
		}
		if(s_postfixes!=null && !s_postfixes.isEmpty()) {
			boolean match = false;
			for(String s : s_postfixes) if(name.endsWith(s)) {
				match = true; break;
			}
			if(!match) return false;
		}
		if(s_exts!=null && !s_exts.isEmpty()) {
			String ext = getExtension();
			if(!TextUtility.textIsValid(ext)) return false;
			if(!s_exts.contains(ext.toLowerCase())) return false;
		}
		return true;
	}

	public boolean match(NameForm nf) {
		return match(nf.s_prefixes,nf.s_postfixes,nf.s_extensions);
	}

	static class NameForm {
		HashSet<String> s_prefixes = new HashSet<>();
		HashSet<String> s_postfixes = new HashSet<>();
		HashSet<String> s_extensions = new HashSet<>();

		/**
		 * Copies the lists into hash sets, so duplicates collapse and lookup order does not
		 * matter.
		 */
		NameForm(Collection<String> l_prefixes,Collection<String> l_postfixes,Collection<String> l_exts) {
			s_prefixes.addAll(l_prefixes);
			s_postfixes.addAll(l_postfixes);
			s_extensions.addAll(l_exts);
		}

		boolean match(MT4File file) { return file.match(s_prefixes,s_postfixes,s_extensions); }
	}


	public boolean replicateTo(MT4File dst,boolean forceRemake) {
		try {
			
			MT4File dpdir = dst.getParentMT4File();
			// Creates the whole missing folder chain of the destination before copying.
			if(dpdir!=null && !dpdir.exists()) dpdir.mkdirs();
			if(!dpdir.exists()) return false;
			
			long lm = lastModified();
			
			
			// An existing destination that is no older than the source and has the same length
			// counts as up to date. It only gets the source's timestamp; e.g. source 1000 bytes at
			// t=5 and dst 1000 bytes at t=7 skips the copy.
			if(!forceRemake && dst.exists() && (dst.lastModified()-lm)>=0 && length()==dst.length()) {
				dst.setLastModified(lm);
				return true;
			}
			
			
			// The copy is written beside dst and then renamed, so dst is replaced in one step and
			// never holds a partial copy.
			File tmp = dst.createTempFile();
			if(tmp==null) return false;
			
			try {
				Files.copy(this.getUnixFile().toPath(),tmp.toPath(),StandardCopyOption.REPLACE_EXISTING);
				if(!tmp.renameTo(dst.getUnixFile())) return false;
			} finally {
				// A copy that failed or was not renamed is not left in the folder.
				tmp.delete();
			}
			// The destination takes the source's time, which lets the freshness check above skip
			// it next run.
			dst.setLastModified(lm);
			return true;
		} catch (IOException ex) {
			System.err.println(ex);
			System.err.println("\tself: " + this.path);
			System.err.println("\tdest: " + dst.path);
			return false;
		}
	}


	private File createTempFile() {
		try {
			// File.createTempFile needs a prefix of at least three characters, hence the padding;
			// the name is cut to 16 characters and given a trailing dot. The null suffix gives
			// ".tmp", e.g. "report.pdf" yields "report.pdf.<digits>.tmp" in the target's folder.
			String name = getName();
			if(!TextUtility.textIsValid(name)) return null;
			if(name.length() > 16) name = name.substring(0,16);
			if(name.length() < 3) name += "xxx";
			name += ".";
			return File.createTempFile(name,null,getUnixFile().getParentFile());	
		} catch (IOException ex) {
			System.err.println(ex);
			System.err.println("\tpath: " + path);
			return null;
		}
	}


}

/*
 * Reads command-line options. Only when both -config-dir and -top-dir are given does it set
 * MT4File's top directory and realm and run MT4.make; otherwise it does nothing.
 */
import java.io.File;

public class MT4Evaluation {
	public static void main(String[] args) throws Exception {
		String realm = null;
		File topDir = null;
		MT4File configDir = null;
		boolean forceRemake = false;
		// Unknown arguments are ignored, an option with no following value is skipped, and a
		// repeated option keeps its last value.
		for(int i = 0;i < args.length;++i){
			switch(args[i]){
			case "-realm":
				if((i + 1) < args.length){
					realm = args[++i];
				}
				break;
			case "-top-dir":
				if((i + 1) < args.length){
					topDir = new File(args[++i]);
				}
				break;
			case "-config-dir":
				if((i + 1) < args.length){
					configDir = new MT4File(args[++i]);
				}
				break;
			case "-force-remake":
				forceRemake = true;
				break;
			}
		}
		if(configDir != null && topDir != null){
			// These static settings are assigned before MT4.make is called.
			MT4File.UnixTopDir = topDir;
			MT4File.t73realm = realm;
			System.out.print("Config: " + configDir + (forceRemake ? " (forceRemake)" : "") + " ");
			System.out.flush();
			MT4.make(configDir,forceRemake);
		}
	}	
}

package jcheck;

import java.io.IOException;

/**
 * ClassFileParser instance maker.
 */
public class ClassFileParserMaker {
	/**
	 * ClassFileParserのインスタンスを生成する
	 * @param jarpath JARファイルのパス
	 * @return ClassFileParserのインスタンス
	 * @exception IOException jarpathに指定されたファイルが読めない
	 */
	public static ClassFileParser makeInstance(String jarpath)
	                                    throws IOException{
		// Every call builds a fresh parser whose only library is jarpath; an unreadable jar raises
		// IOException.
		ClassParser parser = new ClassParser();
		parser.storeLibraries(new String[]{jarpath});
		return parser;
	}

	/**
	 * javapのパスが指定されていればJavapParser、なければClassParserを生成する
	 * @param jarpath JARファイルのパス
	 * @param javap javapのパス(null可)
	 * @return ClassFileParserのインスタンス
	 * @exception IOException jarpathに指定されたファイルが読めない
	 */
	public static ClassFileParser makeInstance(String jarpath, String javap)
	                                    throws IOException{
		return (javap == null) ? makeInstance(jarpath) : new JavapParser();
	}
}

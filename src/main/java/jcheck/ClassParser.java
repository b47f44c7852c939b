/*
 * Collects the method signatures a class uses: those it invokes, declares and references from its
 * constant pool. Duplicates are merged by full signature, and the same-named methods of its
 * supertypes are added too. Supertypes are resolved by name only against storedLibraries, which
 * storeLibraries fills from jar files, and then storedClasses, which storeClasses sets. Both must
 * be set before parse(ClassData) or parseAllExtends resolves a name that is missing from the
 * libraries.
 */
package jcheck;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * jarファイルの情報を読み取るパーサ
 */
class ClassParser implements ClassFileParser {
	private ClassData[] storedLibraries;
	/**
	 * Jar paths of the last load, kept so a repeat call with the same paths skips reparsing.
	 */
	private String[] setLibs = null;
	private ClassData[] storedClasses;
	private boolean isUseJ2SE = false;

	/**
	 * クラスファイルをパースする
	 * @param file クラスファイル
	 * @return クラス内で使用するクラス名・メソッド名・シグネチャを解析した結果
	 * @exception IOException パースに失敗した場合
	 */
	public ClassMethod[] parse(File file) throws IOException{
		FileInputStream fis = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			fis = new FileInputStream(file);
			int ret;
			// Reads the whole file one byte at a time into memory, then hands the bytes to
			// parse(byte[]).
			while((ret = fis.read()) != -1){
				baos.write(ret);
			}
			return parse(baos.toByteArray());
		}catch(IOException e){
			throw e;
		}finally{
			try{fis.close();}catch(Exception e){}
		}
	}

	/**
	 * クラスファイルをパースする
	 * @param rawdata クラスファイルの内容
	 * @return クラス内で使用するクラス名・メソッド名・シグネチャを解析した結果
	 * @exception IOException パースに失敗した場合
	 */
	public ClassMethod[] parse(byte[] rawdata) throws IOException{
		ClassData cd = new ClassData();
		cd.setData(rawdata);
		return parse(cd);
	}

	/**
	 * クラスファイルをパースする
	 * @param classdata 解析するクラスデータ
	 * @return クラス内で使用するクラス名・メソッド名・シグネチャを解析した結果
	 * @exception IOException パースに失敗した場合
	 */
	public ClassMethod[] parse(ClassData classdata) throws IOException{
		//クラスファイルの解析
		classdata.parseDetail();

		// クラス内で宣言されているメソッドを取得
		ClassMethod[] declaredMethods = classdata.getDeclaredMethodNames();
		// クラス内で定義されている methodref_info の取得
		ClassMethod[] methodrefinfos = classdata.getMethodNamesFromConstantPool();
		// クラス内のmethodの中から、invokeで呼び出されているメソッドを取得
		ClassMethod[] invokeinfos = classdata.getInvokeMethods();

		// 取得したメソッドを重複なしにまとめる
		ArrayList prints = new ArrayList();
		// Adds invoked methods first, then each declared method followed by its supertype matches,
		// then constant-pool references. add keeps the first object seen for a signature and folds
		// later counts into it, so the result is in first-seen order.
		for(int i=0; i<invokeinfos.length; i++){
			add(invokeinfos[i],prints);
		}
		for(int i=0; i<declaredMethods.length; i++){
			ClassMethod method = declaredMethods[i];
			add(method,prints);
			// 継承元で同じシグネチャを持つメソッドも追加する
			ClassMethod[] supersignatures = getSuperDefinedMethods(classdata, method);
			for(int j=0; j<supersignatures.length; j++){
				add(supersignatures[j],prints);
			}
		}
		for(int i=0; i<methodrefinfos.length; i++){
			add(methodrefinfos[i],prints);
		}
		return (ClassMethod[])prints.toArray(new ClassMethod[0]);
	}

	public ClassData[] parseAllExtends(ClassData data)throws IOException{
		Log.debug("継承チェック:"+data.getClassFullName());
		ArrayList interfaceList = new ArrayList();
		ClassData[] interfaces = getAllSuperInterface(data);
		for(int i=0; i<interfaces.length;i++){
			interfaceList.add(interfaces[i]);
			Log.debug("発見implements："+interfaces[i].getClassFullName());
		}
		// Follows the superclass chain through stored data and stops at the first name not found.
		// Each found class is followed by its interfaces, and the class passed in is not part of
		// the result.
		ClassData nextClsData = getClassDataFromStoredLibraries(data.getSuperClassName());
		while(nextClsData != null){
			interfaceList.add(nextClsData);
			Log.debug("発見おや："+nextClsData.getClassFullName());
			interfaces = getAllSuperInterface(nextClsData);
			for(int i=0; i<interfaces.length;i++){
				interfaceList.add(interfaces[i]);
				Log.debug("発見おやimplements："+interfaces[i].getClassFullName());
			}
			nextClsData = getClassDataFromStoredLibraries( nextClsData.getSuperClassName() );
		}
		return (ClassData[])interfaceList.toArray(new ClassData[0]);
	}

	/**
	 * ライブラリとなるjarファイルを読み込む
	 * @param libs
	 * @exception IOException
	 */
	void storeLibraries(String[] libs) throws IOException{
		// A null list leaves the libraries as an empty array.
		if (libs==null) {
		    Log.debug("no lib");
			this.storedLibraries = new ClassData[0];
			return;
		}

		// The same paths as the previous load keep the stored classes as they are.
		if (libs != null && setLibs != null) {
			boolean isSame = true;
			for(int i=0; i<libs.length; i++){
				if (!libs[i].equals(setLibs[i]))
					isSame = false;
			}
			if (isSame)
				return;
		}

		ArrayList lst = new ArrayList();
		for (int i=0; i<libs.length; i++){
			JarData jd = new JarData();
			jd.setData(libs[i]);
			jd.parse();
			ClassData[] cds = jd.getClassDatas();
			for (int j=0; j<cds.length; j++) {
				// Library classes get parseBasic rather than parseDetail.
				cds[j].parseBasic();
				lst.add(cds[j]);
			}
		}
		storedLibraries = (ClassData[])lst.toArray(new ClassData[0]);
		setLibs = libs;
	}

	/**
	 * ライブラリとなるclasファイルを読み込む
	 * @param clas
	 * @exception IOException
	 */
	void storeClasses(ClassData[] clas) throws IOException{
		if (clas == null) {
		    Log.debug("no class");
			this.storedClasses = new ClassData[0];
			return;
		}else{
			this.storedClasses = clas;
			return;
		}
	}

	private String delPC(String str){
		// Keeps the text after the last '.', so "a.b.C.run()V" becomes "run()V"; methods can then
		// be compared regardless of owner.
		int pos = str.lastIndexOf(".");
		return str.substring(pos+1);
	}

	private String toSymbol(Class cls){
		// Class.toString gives "class X" or "interface X", but only the name for primitives, where
		// indexOf returns -1 and the whole name is kept. "java.lang.String" becomes
		// "Ljava/lang/String;", while an array name like "[Ljava.lang.String;" only has its dots
		// made slashes.
		String str = cls.toString();
		int pos = str.indexOf(' ');
		String clsname = str.substring(pos+1);
		if(clsname.equals("void")){
			return "V";
		}else if(clsname.equals("int")){
			return "I";
		}else if(clsname.equals("long")){
			return "J";
		}else if(clsname.equals("float")){
			return "F";
		}else if(clsname.equals("double")){
			return "D";
		}else if(clsname.equals("byte")){
			return "B";
		}else if(clsname.equals("char")){
			return "C";
		}else if(clsname.equals("short")){
			return "S";
		}else if(clsname.equals("boolean")){
			return "Z";
		}else if(clsname.equals("reference")){
			return "[";
		}else{
			StringBuffer buf = new StringBuffer();
			if(clsname.charAt(0)!='['){
				buf.append("L");
			}
			buf.append(clsname.replace('.','/'));
			if(clsname.charAt(0)!='['){
				buf.append(";");
			}
			return buf.toString();
		}
	}

	private byte[] getResource(String res) throws IOException{
		// Reads a resource through the system class loader and reports a missing one as
		// IOException.
		InputStream in = ClassLoader.getSystemResourceAsStream(res);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			if (in != null) {
				// バッファに読み込む
			    int cnt = 0;
				while ((cnt = in.read()) != -1) {
					baos.write(cnt);
				}
			}else{
				throw new IOException("リソースファイルがみつかりません : "+res);
			}
			return baos.toByteArray();
		}catch(IOException e){
			throw e;
		}finally{
			try{in.close();}catch(Exception e){}
			try{baos.close();}catch(Exception e){}
		}
	}

	/**
	 * Libraries win a name clash. storedClasses is searched only when no library matches, and null
	 * means neither has the name.
	 */
	private ClassData getClassDataFromStoredLibraries(String clsname){
		ClassData res = null;
		for (int i=0; i<storedLibraries.length;i++){
			ClassData candidate = storedLibraries[i];
			if (clsname.equals(candidate.getClassFullName())){
				res =  candidate;
				break;
			}
		}
		if(res != null){
			return res;
		}
		for (int i=0; i<storedClasses.length;i++){
			ClassData candidate = storedClasses[i];
			if (clsname.equals(candidate.getClassFullName())){
				res =  candidate;
				break;
			}
		}
		return res;
	}

	private ClassMethod[] getSuperDefinedMethods(ClassData cls, ClassMethod target) throws IOException{
		String targetSig = delPC(target.getAllSignature());
		ArrayList sigs = new ArrayList();
		ClassData[] interfaces = parseAllExtends(cls);
		for(int i=0; i<interfaces.length;i++){
			ClassMethod[] methods = interfaces[i].getDeclaredMethodNames();
			for(int j=0; j<methods.length; j++){
				String midSig = delPC(methods[j].getAllSignature());
				// Matches on name plus descriptor only, and keeps the supertype's own entry, whose
				// full signature names that supertype.
				if(targetSig.equals(midSig)){
					sigs.add(methods[j]);
				}
			}
		}
		return (ClassMethod[])sigs.toArray(new ClassMethod[0]);
	}

	/**
	 * Compares by full class name and skips elements that are not ClassData, such as the nested
	 * arrays built below.
	 */
	private boolean isExistList(List lst, ClassData cls){
		boolean res = false;
		for(int i=0; i<lst.size(); i++){
			Object o = lst.get(i);
			if(o instanceof ClassData){
				res = ((ClassData)o).getClassFullName().equals(cls.getClassFullName());
				if(res){
					break;
				}
			}
		}
		return res;
	}

	private ClassData[] getAllInterface(ClassData data){
		ArrayList lst = new ArrayList();
		// Direct interfaces whose names are not found in stored data are dropped.
		String[] interfaces = data.getInterFaceNames();// 直接継承だけ
		for(int i=0; i<interfaces.length; i++){
			ClassData mid = getClassDataFromStoredLibraries(interfaces[i]);
			if(mid != null){
				lst.add(mid);
			}
		}
		return (ClassData[])lst.toArray(new ClassData[0]);
	}

	private ClassData[] getAllSuperInterface(ClassData data){
		ArrayList lst = new ArrayList();
		ClassData[] allInterface = getAllInterface(data);
		for(int i=0; i<allInterface.length; i++){
			if(!isExistList(lst, allInterface[i])){
				lst.add(allInterface[i]);
			}
			ClassData[] supers = getAllSuperInterface(allInterface[i]);
			lst.add(supers);
		}
		// lstは ClassData または ClassDataの集合。一段重なってたりする
		ArrayList lst2 = new ArrayList();
		for(int i=0; i<lst.size(); i++){
			Object o = lst.get(i);
			if(o instanceof ClassData){
				ClassData data2 = (ClassData)o;
				if(!isExistList(lst2, data2)){
					lst2.add(data2);
				}
			}else if(o instanceof ClassData[]){
				ClassData[] datas = (ClassData[])o;
				for(int j=0; j<datas.length;j++){
					if(!isExistList(lst2, datas[j])){
						lst2.add(datas[j]);
					}
				}
			}
		}
		return (ClassData[])lst2.toArray(new ClassData[0]);
	}

	private void add(ClassMethod newone, ArrayList lst){
		boolean isNew = true;
		// Linear search on the full signature. On a match the existing entry takes the new count
		// and the new object is discarded.
		for(int i=0; i<lst.size(); i++){
			ClassMethod old = (ClassMethod)lst.get(i);
			if(old.getAllSignature().equals(newone.getAllSignature())){
				old.addCount(newone.getCount());
				isNew = false;
				break;
			}
		}
		if(isNew){
			lst.add(newone);
		}
	}
}

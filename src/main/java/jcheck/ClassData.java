/*
 * Reads the bytes from getBytes() as a JVM class file and fills in the class's package, name,
 * superclass, interfaces and declared methods. In detail mode it also walks each method's Code
 * attribute and tallies invoke call sites per callee signature. read parses the constant pool into
 * tags and pool first, and every later lookup (getClassName, toMethod) resolves indexes through
 * those two arrays. Each parse call resets the method lists and the signature map, so results
 * describe only the latest parse. Before any parse, the array getters return empty arrays.
 */
package jcheck;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * クラスファイルのデータを持つクラス。<br/>
 * <br/>
 * 保持するバイト列をクラスファイルとして読み、クラス名・継承元・メソッドを取り出す。
 */
public class ClassData extends SomeData {
	/**
	 * read overwrites this with the package taken from the class file; until then it holds what
	 * setPackageName stored, and getClassFullName uses that value in error messages raised early
	 * in read.
	 */
	private String packageName = "";
	private String className = "";
	private String superClassName = "";
	private String[] interfaceNames = new String[0];
	/** 定数プールのタグ */
	private byte[] tags;
	/** 定数プールの内容。Utf8はString、参照はint[] */
	private Object[] pool;
	/**
	 * Methods declared in the parsed class, in class-file order.
	 */
	private Vector declared = new Vector();
	/**
	 * One ClassMethod per distinct callee, in order of its first call site; its count is the
	 * number of call sites found by readCode.
	 */
	private Vector invoked = new Vector();
	/** 呼び出し先のシグネチャから invoked の要素を引く */
	private Hashtable found = new Hashtable();

	public void setPackageName(String name){
		packageName = name;
	}

	public void setClassName(String name){
		className = name;
	}

	public String getPackageName(){
		return packageName;
	}

	public String getClassName(){
		return className;
	}

	/**
	 * パッケージ名.クラス名を返す。デフォルトパッケージではクラス名のみ。
	 */
	public String getClassFullName(){
		return (packageName.length() > 0) ? packageName + "." + className : className;
	}

	/**
	 * スーパークラス名を返す。クラスファイルにない場合(java.lang.Object)は""。
	 */
	public String getSuperClassName(){
		return superClassName;
	}

	public String[] getInterFaceNames(){
		return interfaceNames;
	}

	public ClassMethod[] getDeclaredMethodNames(){
		return (ClassMethod[])declared.toArray(new ClassMethod[0]);
	}

	public ClassMethod[] getInvokeMethods(){
		return (ClassMethod[])invoked.toArray(new ClassMethod[0]);
	}

	/**
	 * 定数プール内の Methodref, InterfaceMethodref をすべて返す。
	 */
	public ClassMethod[] getMethodNamesFromConstantPool(){
		Vector v = new Vector();
		// Starts at 1 because constant-pool index 0 is unused, and the pool != null test gives an
		// empty array before any parse. Each entry becomes a new ClassMethod separate from those
		// in invoked, so readCode never raises these counts.
		for(int i=1; pool != null && i<pool.length; i++){
			if(tags[i] == 10 || tags[i] == 11){
				v.add(toMethod(i));
			}
		}
		return (ClassMethod[])v.toArray(new ClassMethod[0]);
	}

	public void parse() throws IOException{
		parseDetail();
	}

	/**
	 * クラス名・継承元・インターフェイス・宣言メソッドを解析する。
	 */
	public void parseBasic() throws IOException{
		read(false);
	}

	/**
	 * parseBasicに加え、各メソッドのCode属性からinvoke命令を解析する。
	 */
	public void parseDetail() throws IOException{
		read(true);
	}

	private void read(boolean detail) throws IOException{
		// Fresh containers on each call stop counts from an earlier parse from adding up.
		declared = new Vector();
		invoked = new Vector();
		found = new Hashtable();
		try{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(getBytes()));
			// The four-byte class-file magic number; any other start, such as plain text, is
			// rejected before the pool is read.
			if(in.readInt() != 0xCAFEBABE){
				throw new IOException("クラスファイルではありません。" + getClassFullName());
			}
			in.readInt(); // minor, major
			int count = in.readUnsignedShort();
			// Arrays are sized by constant_pool_count with slot 0 left empty, so pool indexes from
			// the file can be used directly.
			tags = new byte[count];
			pool = new Object[count];
			for(int i=1; i<count; i++){
				tags[i] = in.readByte();
				switch(tags[i]){
				case 1:
					pool[i] = in.readUTF();
					break;
				// Entries holding a single index keep it as a one-element int[], which
				// getClassName unwraps with [0].
				case 7: case 8: case 16: case 19: case 20:
					pool[i] = new int[]{in.readUnsignedShort()};
					break;
				// Skips the one-byte reference kind and keeps only the reference index.
				case 15:
					in.readByte();
					pool[i] = new int[]{in.readUnsignedShort()};
					break;
				// Integer and Float values are read and dropped, so their slots stay null.
				case 3: case 4:
					in.readInt();
					break;
				case 5: case 6:
					// long と double は2つ分の番号を使う
					in.readLong();
					// The extra i++ leaves the following slot with tag 0 and a null entry.
					i++;
					break;
				case 9: case 10: case 11: case 12: case 17: case 18:
					// Two-index entries; for method references index 0 is the class and index 1
					// the name-and-type, which toMethod relies on.
					pool[i] = new int[]{in.readUnsignedShort(), in.readUnsignedShort()};
					break;
				default:
					throw new IOException("定数プールに不明なタグがあります。" + tags[i]);
				}
			}
			in.readUnsignedShort(); // access_flags
			// this_class such as jcheck/sample/ClassicGame becomes package jcheck.sample and class
			// ClassicGame; with no dot, pos is -1, so the package is empty and substring(0) keeps
			// the whole name.
			String name = getClassName(in.readUnsignedShort());
			int pos = name.lastIndexOf('.');
			packageName = (pos == -1) ? "" : name.substring(0, pos);
			className = name.substring(pos + 1);
			int sup = in.readUnsignedShort();
			superClassName = (sup == 0) ? "" : getClassName(sup);
			interfaceNames = new String[in.readUnsignedShort()];
			for(int i=0; i<interfaceNames.length; i++){
				interfaceNames[i] = getClassName(in.readUnsignedShort());
			}
			int fields = in.readUnsignedShort();
			for(int i=0; i<fields; i++){
				// Skips access_flags, name_index and descriptor_index, two bytes each; fields are
				// not recorded.
				in.skipBytes(6);
				skipAttributes(in, in.readUnsignedShort());
			}
			int methods = in.readUnsignedShort();
			for(int i=0; i<methods; i++){
				// access_flags is dropped; the next two reads are the name and descriptor indexes,
				// and Java's left-to-right argument evaluation keeps them in that order.
				in.readUnsignedShort();
				declared.add(new ClassMethod(packageName, className,
						(String)pool[in.readUnsignedShort()], (String)pool[in.readUnsignedShort()]));
				int attrs = in.readUnsignedShort();
				// Basic mode skips attributes whole; detail mode reads each into a buffer and
				// decodes only Code.
				if(!detail){
					skipAttributes(in, attrs);
					continue;
				}
				for(int j=0; j<attrs; j++){
					String attr = (String)pool[in.readUnsignedShort()];
					byte[] info = new byte[in.readInt()];
					in.readFully(info);
					if(attr.equals("Code")){
						readCode(info);
					}
				}
			}
		}catch(IOException e){
			// IOExceptions, including EOF on truncated data, pass through unchanged; anything
			// else, such as a ClassCastException or an out-of-range index from malformed data, is
			// wrapped so callers see only IOException.
			throw e;
		}catch(Exception e){
			throw new IOException("クラスファイルの解析に失敗しました。" + getClassFullName() + " " + e);
		}
	}

	/**
	 * Each attribute is a two-byte name index, a four-byte length, then that many bytes; readFully
	 * throws EOFException if the data runs out.
	 */
	private void skipAttributes(DataInputStream in, int count) throws IOException{
		for(int i=0; i<count; i++){
			in.readUnsignedShort();
			in.readFully(new byte[in.readInt()]);
		}
	}

	/**
	 * Code属性のバイトコードを一命令ずつ進め、invoke命令の呼び出し先を数える。
	 */
	private void readCode(byte[] info) throws IOException{
		// Offset 4 skips max_stack and max_locals; the next int is code_length, and the bytecode
		// follows it.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(info, 4, info.length - 4));
		byte[] code = new byte[in.readInt()];
		in.readFully(code);
		int pc = 0;
		while(pc < code.length){
			int op = code[pc] & 0xff;
			if(op >= 0xb6 && op <= 0xb9){ // invokevirtual, invokespecial, invokestatic, invokeinterface
				// The two bytes after the opcode are a constant-pool index to a Methodref or
				// InterfaceMethodref.
				ClassMethod m = toMethod(u2(code, pc + 1));
				// Call sites merge by full signature: ClassicGame's three Api.open calls give one
				// entry with count 3.
				ClassMethod old = (ClassMethod)found.get(m.getAllSignature());
				if(old == null){
					found.put(m.getAllSignature(), m);
					invoked.add(m);
					old = m;
				}
				old.addCount(1);
			}
			// pc must land on each instruction's start; a wrong length would make operand bytes be
			// read as opcodes.
			pc += length(code, pc, op);
		}
	}

	/**
	 * 命令の長さ(オペコードを含むバイト数)を返す。
	 */
	private static int length(byte[] code, int pc, int op) throws IOException{
		// Switch operands start at the next multiple of four after the opcode. Example: a
		// tableswitch at pc 5 gives base = 5+1+(3-1) = 8; with low 1 and high 3 the length is
		// 8-5+12+4*3 = 27 (default, low, high and three offsets).
		if(op == 0xaa || op == 0xab){ // tableswitch, lookupswitch
			int base = pc + 1 + (3 - pc % 4);
			if(op == 0xaa){
				return base - pc + 12 + 4 * (u4(code, base + 8) - u4(code, base + 4) + 1);
			}
			// lookupswitch: default and npairs take 8 bytes, then 8 more for each match-offset
			// pair.
			return base - pc + 8 + 8 * u4(code, base + 4);
		}
		if(op == 0xc4){ // wide
			// wide iinc carries a two-byte index and a two-byte constant (6 bytes); other wide
			// forms carry only a two-byte index (4 bytes).
			return ((code[pc + 1] & 0xff) == 0x84) ? 6 : 4;
		}
		// LENGTHS is indexed by the unsigned opcode, and each digit is that instruction's byte
		// count; a 0 stops the walk with an IOException instead of stepping by a guess.
		int len = LENGTHS.charAt(op) - '0';
		if(len == 0){
			throw new IOException("不明な命令があります。" + op);
		}
		return len;
	}

	/** 命令の長さ。0は可変長または未定義 */
	private static final String LENGTHS =
		"1111111111111111232332222211111111111111111111111111112222211111"
		+ "1111111111111111111111111111111111111111111111111111111111111111"
		+ "1111311111111111111111111333333333333333320011111133333335532311"
		+ "3311043355100000000000000000000000000000000000000000000000000011";

	/**
	 * Big-endian unsigned 16-bit read; u4 combines two of these, so a set top bit yields a
	 * negative int.
	 */
	private static int u2(byte[] b, int pos){
		return ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
	}

	private static int u4(byte[] b, int pos){
		return (u2(b, pos) << 16) | u2(b, pos + 2);
	}

	/**
	 * CONSTANT_Class の番号からドット区切りのクラス名を返す。
	 */
	private String getClassName(int index){
		// Follows CONSTANT_Class to its Utf8 name and turns slashes into dots, for example
		// java/lang/Object into java.lang.Object.
		return ((String)pool[((int[])pool[index])[0]]).replace('/', '.');
	}

	/**
	 * Methodref または InterfaceMethodref の番号から ClassMethod を作る。
	 */
	private ClassMethod toMethod(int index){
		// ref[0] is the class index and ref[1] the NameAndType index, whose two entries are the
		// method name and the descriptor; the descriptor keeps its slashes.
		int[] ref = (int[])pool[index];
		int[] nat = (int[])pool[ref[1]];
		String cls = getClassName(ref[0]);
		int pos = cls.lastIndexOf('.');
		return new ClassMethod((pos == -1) ? "" : cls.substring(0, pos), cls.substring(pos + 1),
				(String)pool[nat[0]], (String)pool[nat[1]]);
	}
}

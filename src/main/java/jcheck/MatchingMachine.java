/*
 * Matches one class against numbered signature definitions and then checks numbered combination
 * definitions against those matches, writing a tagged report. shakeBySignature compares each
 * definition with three things: the class's methods, application attribute values, and the
 * inherited class names. It records the numbers of the definitions that hit in sig_match.
 * shakeByCombination reads sig_match, so it needs a prior shakeBySignature call. Both sig_match
 * and report build up across calls until clearResult empties report. getResult then replaces the
 * bracket markers with nothing or with HTML styled from a resource bundle.
 */
package jcheck;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class MatchingMachine {
    private SignatureData sdata = null;
    private CombinationData cdata = null;
    private ClassMethod[] methods = null;
    private ClassData classData = null;
    private ClassData[] allExtends = null;

    /**
     * Numbers of the definitions matched so far; each shakeBySignature call adds new numbers after
     * the earlier ones, and isMatchComb reads the list.
     */
    private int[] sig_match = null;
    private Vector sig_match_v = null;
    /**
     * Tagged text added by both shake methods; markers such as [cls] stay in it and are replaced
     * only on a copy in getResult.
     */
    private StringBuffer report = null;
    private int HTML_TABLE_BORDER = 1;
    private String HTML_TABLE_TD_BGCOLOR = "";
    /**
     * Base name of the style bundle; getP writes defaultPropName here when it is null or empty at
     * lookup time.
     */
    private String propName = "";
    private static final String defaultPropName = "jchecker_style";
    public int getErrCode(){return ERCODE;}
    /**
     * Attribute definitions ("key=value" text) already reported; kept across calls so each is
     * reported at most once per instance.
     */
    private Vector jadv = new Vector();
    private static final String TAG_ERRCODE_BEGIN = "!!!";
    private static final String TAG_ERRCODE_END = "!!!";
    /**
     * Error code of the last matched combination that carried a nonzero code; shakeByCombination
     * resets it to 0 first.
     */
    private int ERCODE;
    /**
     * Style keys passed to getP with no group, so each constant is the full bundle key itself.
     */
    private static final String KEY_CLASS_FONT_SIZE = "class.font.size";
    private static final String KEY_CLASS_FONT_COLOR = "class.font.color";
    private static final String KEY_CLASS_FONT_BOLD = "class.font.bold";
    private static final String KEY_PACKAGENAME_FONT_SIZE = "packagename.font.size";
    private static final String KEY_PACKAGENAME_FONT_COLOR = "packagename.font.color";
    private static final String KEY_PACKAGENAME_FONT_BOLD = "packagename.font.bold";
    private static final String KEY_CLASSNAME_FONT_SIZE = "classname.font.size";
    private static final String KEY_CLASSNAME_FONT_COLOR = "classname.font.color";
    private static final String KEY_CLASSNAME_FONT_BOLD = "classname.font.bold";
    private static final String KEY_COUNT_FONT_SIZE = "count.font.size";
    private static final String KEY_COUNT_FONT_COLOR = "count.font.color";
    private static final String KEY_COUNT_FONT_BOLD = "count.font.bold";
    private static final String KEY_SIGDEF_TABLE_BORDER = "sigdef.table.border";
    private static final String KEY_SIGDEF_TABLE_COLOR = "sigdef.table.color";
    private static final String KEY_SIGDEF_FONT_SIZE = "sigdef.font.size";
    private static final String KEY_SIGDEF_FONT_COLOR = "sigdef.font.color";
    private static final String KEY_SIGDEF_FONT_BOLD = "sigdef.font.bold";
    private static final String KEY_SIGEXP_TABLE_BORDER = "sigexp.table.border";
    private static final String KEY_SIGEXP_TABLE_COLOR = "sigexp.table.color";
    private static final String KEY_SIGEXP_FONT_SIZE = "sigexp.font.size";
    private static final String KEY_SIGEXP_FONT_COLOR = "sigexp.font.color";
    private static final String KEY_SIGEXP_FONT_BOLD = "sigexp.font.bold";
    private static final String KEY_COMEXP_TABLE_BORDER = "comexp.table.border";
    private static final String KEY_COMEXP_TABLE_COLOR = "comexp.table.color";
    private static final String KEY_COMEXP_FONT_SIZE = "comexp.font.size";
    private static final String KEY_COMEXP_FONT_COLOR = "comexp.font.color";
    private static final String KEY_COMEXP_FONT_BOLD = "comexp.font.bold";
    /**
     * Markers written into report; loadPlaneStyle and loadHtmlStyle map each of the tags below to
     * its replacement text.
     */
    private static final String TAG_HEADER_B = "[hd]";
    private static final String TAG_HEADER_E = "[/hd]";
    private static final String TAG_CLASS_B = "[cls]";
    private static final String TAG_CLASS_E = "[/cls]";
    private static final String TAG_PACKAGENAME_B = "[pkg]";
    private static final String TAG_PACKAGENAME_E = "[/pkg]";
    private static final String TAG_CLASSNAME_B = "[clsn]";
    private static final String TAG_CLASSNAME_E = "[/clsn]";
    private static final String TAG_COUNT_B = "[ct]";
    private static final String TAG_COUNT_E = "[/ct]";
    private static final String TAG_SIGDEF_B = "[sd]";
    private static final String TAG_SIGDEF_E = "[/sd]";
    private static final String TAG_SIGEXP_B = "[se]";
    private static final String TAG_SIGEXP_E = "[/se]";
    private static final String TAG_COMEXP_B = "[ce]";
    private static final String TAG_COMEXP_E = "[/ce]";
    /**
     * Linear scan returning the first method whose full signature equals sig exactly, or null when
     * none does.
     */
    private ClassMethod isMatchSig(String sig){
        for(int i=0;i<methods.length;i++){
            if(methods[i].getAllSignature().equals(sig)) 
                return methods[i];
        }
        return null;
    }
    /**
     * True when any class in allExtends has a full name equal to clazz; false when allExtends is
     * null or nothing matches.
     */
    private boolean isExtends(String clazz){
        Log.debug("find " + clazz);
        if( allExtends != null  ){
            for(int i=0;i<allExtends.length;i++){
                String name = allExtends[i].getClassFullName();
                Log.debug(" name=" + name);
                if(name.equals(clazz)){
                    Log.debug("  hit!!");
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    /**
     * True only when every number in chk occurs in sig_match, e.g. sig_match {1,3,5}: chk {1,5}
     * gives true, chk {1,2} stops at 2 with false; sig_match must already be set by
     * shakeBySignature.
     */
    private boolean isMatchComb(int[] chk){
        if(chk==null || chk.length==0) return false;
        boolean rt = true;
        for(int i=0;i<chk.length;i++){
            int j,flag=0;
            for(j=0;j<sig_match.length;j++)
                if(chk[i]==sig_match[j]) flag=1;
            if(flag==0) {
                rt=false;
                break;
            }        
        }
        return rt;
    }
    /**
     * Literal, non-regex split that keeps empty pieces, e.g. "1-2-" on "-" gives ["1","2",""], and
     * "" gives [""].
     */
    private String[] split(String str,String sp){
        ArrayList a = new ArrayList();
        int pos = 0;
        int from = 0;
        while( (pos = str.indexOf(sp,pos)) != -1 ){
            a.add( str.substring(from,pos) );
            from = pos + sp.length();
            pos = from;
        }
        a.add( str.substring(from) );
        return (String[]) a.toArray(new String[0]);
    }
    /**
     * Turns "1-3-7" into {1,3,7}, trimming each piece; any piece parseInt rejects (empty,
     * non-numeric, beyond int range) makes the whole call throw IOException with the offending
     * text appended.
     */
    private int[] toIntArray(String str) throws IOException{
        try{
            String[] a = split(str,"-");
            int[] x = new int[a.length];
            for(int i=0;i<x.length;i++){
                x[i] = Integer.parseInt( a[i].trim() );
            }
            return x;
        }catch(Exception e){
        }
        throw new IOException("組み合わせファイルの定義が不正です。\n組み合わせに使用できる項目番号は1以上2147483647以下の数値です。"+ str );
    }
    /**
     * Checks only Integer entries; anything else in the list is ignored.
     */
    private boolean isExistList(List al,int target){
        for(int s=0;s<al.size();s++){
            Object o = al.get(s);
            if(o instanceof Integer){
                int t = ((Integer)o).intValue();
                if(t == target) return true;
            }
        }
        return false;
    }
    /**
     * Builds two lines, e.g. ("foo()","bar",2) gives "[sd]foo()
     * [ct](2)[/ct][/sd]\n[se]bar[/se]\n"; a negative count, as the -1 callers pass, omits the
     * count part.
     */
    private String makeReport(String sig,String exp,int count){
        StringBuffer ar = new StringBuffer();
        ar.append(TAG_SIGDEF_B).append(sig);
        if( count >= 0 ){
            ar.append(" ");
            ar.append(TAG_COUNT_B);
            ar.append("(");
            ar.append( Integer.toString(count) );
            ar.append(")");
            ar.append(TAG_COUNT_E);
        }
        ar.append(TAG_SIGDEF_E);
        ar.append("\n");
        ar.append(TAG_SIGEXP_B);
        ar.append(exp);
        ar.append(TAG_SIGEXP_E);
        ar.append("\n");
        return ar.toString();
    }
    /**
     * Wraps one combination explanation in the [ce] markers followed by a newline.
     */
    private String makeReport(String exp){
        StringBuffer ar = new StringBuffer();
        ar.append(TAG_COMEXP_B);
        ar.append(exp);
        ar.append(TAG_COMEXP_E);
        ar.append("\n");
        return ar.toString();
    }
    public MatchingMachine(){
        report = new StringBuffer();
    }
    public void setSignatureData(SignatureData d){ sdata = d; }
    public void setCombinationData(CombinationData d){ cdata = d; }
    public void setClassMethods(ClassMethod[] m){ methods = m; }
    public void setClassData(ClassData c){ classData = c; }
    public void setAllExtendsClass(ClassData[] d){
        allExtends = d;
    }
    /**
     * Each element's first line is the definition and the rest its explanation. Text with "(" is a
     * method signature; text with "=" is an attribute pair. Any other text is a class name checked
     * against allExtends. Returns the hits found in this call only.
     */
    public int shakeBySignature(JadData jads) 
      throws IOException{
      // Without methods nothing is checked: sig_match and report stay as they were.
      if(methods==null) return 0;
      ArrayList al = new ArrayList();
      int[] all = sdata.getAllIndexes();
      int hitCount = 0;
      String sig = null;//メソッドシグネチャ(+戻り値)
      String exp = null;//説明
      ClassMethod obj = null;
      // Seeding al with the earlier numbers is what makes sig_match accumulate; the first call
      // starts it as an empty array.
      if(sig_match != null){
          for(int i=0;i<sig_match.length;i++){
              al.add( new Integer( sig_match[i] ) );
          }
      }else sig_match = new int[0];
      StringBuffer sb = new StringBuffer();
      for(int i=0;i<all.length;i++){
          String str = sdata.getElement(all[i]);
          // The element must contain a newline, otherwise substring(0,-1) throws.
          sig = str.substring(0,str.indexOf('\n'));
          exp = str.substring(str.indexOf('\n')+1);
          // The "(" test comes first, so a definition containing both "(" and "=" is treated as a
          // method signature.
          if(sig.indexOf("(") != -1){
              //メソッドチェック_START
              obj = isMatchSig(sig);
              // The number is stored once, but hitCount and the report line are added on every
              // call that matches.
              if(obj != null){
                  //マッチ
                  if( !isExistList(al,all[i]) )
                      al.add( new Integer(all[i]) );
                  hitCount++;
                  sb.append(makeReport(sig,exp,obj.getCount()));
              }else{
                  //継続
              }
              //メソッドチェック_END
          }else if(sig.indexOf("=") != -1){
              //javaアプリケーション属性値チェック
              boolean x_flag = false;
              // Attribute definitions can only hit when jads is given.
              if(jads != null){
                  //javaアプリケーション属性値チェック
                  //属性値チェック：
                  for(int j=0;j<jadv.size();j++){
                      // A definition reported by an earlier call is skipped, even if the value
                      // still matches.
                      if(sig.equals((String) jadv.get(j))){
                          x_flag=true;
                          break;
                      }
                  }
                  if(!x_flag){
                      // Splits at the first "=", e.g. "Name = Foo" gives key "Name" and value
                      // "Foo", compared with the trimmed value from jads.
                      String sKey = sig.substring(0,sig.indexOf("=")).trim();
                      String sVal = sig.substring(sig.indexOf("=")+1).trim();
                      
  		              String propVal = jads.getValue(sKey);
                      if(propVal!=null) propVal = propVal.trim();
                      if(propVal!=null && sVal!=null && propVal.equals(sVal) ){
                          // Unlike method hits, an attribute hit counts only when its number is
                          // not already recorded.
                          if( !isExistList(al,all[i]) ){
                              al.add( new Integer(all[i]) );
                              hitCount++;
                              jadv.add(sig);
                              sb.append(makeReport(sig,exp,-1));
                          }
                      }
                  }
              }
          }else if( classData != null && isExtends(sig) ){
              //継承クラスチェック
              if( !isExistList(al,all[i]) )
                  al.add( new Integer(all[i]) );
              hitCount++;
              sb.append(makeReport(sig,exp,-1));
          }
      }
      // Rebuilds sig_match with the earlier numbers first, then new ones in definition order.
      sig_match = new int[al.size()];
      for(int i=0;i<al.size();i++)
          sig_match[i] = ((Integer) al.get(i)).intValue();
      // The section header is written only when something hit; classData must be set here since
      // its package and class names are read.
      if( hitCount != 0 ){
          report.append(TAG_CLASS_B);
          //セクション開始
          report.append("■");
          String pname = classData.getPackageName();
          // An empty package name drops the package part of the header.
          if( pname.length() > 0 ){//デフォルトパッケージ以外時のみ
              report.append("パッケージ");
              report.append(TAG_PACKAGENAME_B);
              report.append(pname);
              report.append(TAG_PACKAGENAME_E);
              report.append("の");
          }
          report.append("クラス(又は関連部分)");
          report.append(TAG_CLASSNAME_B);
          report.append(classData.getClassName());
          report.append(TAG_CLASSNAME_E);
          report.append("が以下のメソッド(機能等)を参照しています。\n");
          report.append(TAG_CLASS_E);
          report.append(sb.toString());
          //セクション終了
      }
      return hitCount;
  }
  /**
   * The first line of each element lists alternatives separated by commas. Each alternative is a
   * dash-joined list of numbers, e.g. "1-2,5" matches when sig_match holds both 1 and 2, or holds
   * 5. Each definition counts at most once, and the return value is how many matched.
   */
  public int shakeByCombination() throws IOException{
      ERCODE = 0;
      // ERCODE is already reset when this early return happens.
      if(methods == null ) return 0;
      ArrayList al = new ArrayList();
      int[] all = cdata.getAllIndexes();
      String comb = null;//組み合わせ定義
      String exp = null;//説明
      for(int i=0;i<all.length;i++){
          String str = cdata.getElement(all[i]);
          comb = str.substring(0,str.indexOf("\n"));
          exp = str.substring(str.indexOf("\n")+1);
          //エラーコード存在チェック
          int errcode = 0;
          // An optional "!!!n!!!" code in the explanation is parsed, then cut from the text up to
          // the next newline, or to the end when none follows. An unparsable code leaves errcode 0
          // and the text as it was.
          try{
              int epos = exp.indexOf(TAG_ERRCODE_BEGIN);
              if(epos != -1){
                  // The end marker is the same text as the begin marker, so the search starts
                  // after the begin marker; e.g. "abc!!!12!!!\nrest" gives errcode 12 and exp
                  // "abc\nrest".
                  int epos2 = exp.indexOf(TAG_ERRCODE_END, epos + TAG_ERRCODE_BEGIN.length() );
                  if(epos2 != -1){
                      String scode = exp.substring(
                        epos + TAG_ERRCODE_BEGIN.length() , epos2);
                      errcode = Integer.parseInt(scode);
                      //コード削除
                      int br = exp.indexOf("\n",epos2);
                      exp = exp.substring(0,epos) + ((br == -1) ? "" : exp.substring(br));
                  }
              }
          }catch(Exception e){
              //エラーコードは有っても無くてもよい為、ここでは例外は無視
          }
          String[] combs = split(comb,",");
          for(int j=0;j<combs.length;j++){
              // A malformed alternative throws and ends the whole call; report lines for
              // definitions already matched stay written.
              int[] chk = toIntArray(combs[j]);
              if( isMatchComb(chk) ){
                  al.add( new Integer(all[i]) );
                  // The extra newline after makeReport's own leaves a blank line between
                  // combination entries.
                  report.append(makeReport(exp)).append("\n");
                  if(errcode != 0){
                      ERCODE = errcode;
                  }
                  // One matching alternative is enough; the rest are not parsed.
                  break;
              }
          }
      }
      return al.size();
  }
  /**
   * Only the exact type "text/html" selects HTML; anything else, null included, gives plain text.
   * report itself is not changed, so repeated calls give the same output.
   */
  public StringBuffer getResult(String type){
      if("text/html".equals(type)) return parseHTML(report);
      return parsePlane(report);
  }
  /**
   * Resets only the report; sig_match, jadv and ERCODE keep their values.
   */
  void clearResult(){
      report = new StringBuffer();
  }
  void setHtmlStyle(String name){
      propName = name;
  }
  /**
   * ("a","b") gives "a.b"; a null or empty group gives just "b".
   */
  private String createKey(String groupName,String itemName){
      if(groupName == null || groupName.length() == 0)
          return itemName;
      return groupName + "." + itemName;
  }
  private String getP(String itemName){
      return getP("",itemName,"");
  }
  /**
   * The bundle is looked up on every call. A missing bundle or key yields defValue, which is ""
   * through the one-argument form, and the tag builders then leave that attribute out.
   */
  private String getP(String groupName,String itemName,String defValue){
      try{
          if(propName == null || propName.length() == 0) propName = defaultPropName;
          ResourceBundle rb 
            = ResourceBundle.getBundle(propName);
          return rb.getString(createKey(groupName,itemName));
      }catch(MissingResourceException e){
          return defValue;
      }
  }
//<font size="6" color="#ec5b5b">A</font>のフォントは<font color="#ec5b5b">#ec5b5b</font>です。
//<h<h 数字(1,2,3,4,5,6)> size="フォントサイズ" color="フォントカラー">見出しテキスト</h1>
  private String createHeaderTag(String h_num,String size,String color){
      StringBuffer sb = new StringBuffer();
      sb.append("<h").append(h_num);
      if(size != null && size.length() > 0)
          sb.append( " size=\"" + size + "\"" );
      if(color != null && color.length() > 0)
          sb.append( " color=\"" + color + "\"" );
      sb.append(">");
      return sb.toString();
  }
//<font size="フォントサイズ" color="フォントのカラー">
  private String createFontTag(String size,String color){
      StringBuffer sb = new StringBuffer();
      sb.append("<font");
      if(size != null && size.length() > 0)
          sb.append( " size=\"" + size + "\"" );
      if(color != null && color.length() > 0)
          sb.append( " color=\"" + color + "\"" );
      sb.append(">");
      return sb.toString();
  }
//<table border="数字" width="表の幅" align="表全体の位置">
//  <tr>
//     <td bgcolor="セルの背景色">
  private String createTableTag(String border,String width,String align,String bgcolor){
      StringBuffer sb = new StringBuffer();
      sb.append("<table");
      if(border != null && border.length() > 0)
          sb.append( " border=" + border );
      if(width != null && width.length() > 0)
          sb.append( " width=" + width );
      if(align != null && align.length() > 0)
          sb.append( " align=\"" + align + "\"");
      sb.append(">\n");
      //1td start
      sb.append(" <tr>\n");
      sb.append("  <td");
      if(bgcolor != null && bgcolor.length() > 0)
          sb.append( " bgcolor=\"" + bgcolor + "\"");
      sb.append(">\n");
      return sb.toString();
  }
  /**
   * Every marker maps to "", so plain output is the report with its markers removed.
   */
  private Hashtable loadPlaneStyle(){
      Hashtable rt = new Hashtable();
      //セクションタグ
      rt.put(TAG_CLASS_B,"");
      rt.put(TAG_CLASS_E,"");
      //クラス名
      rt.put(TAG_CLASSNAME_B,"");
      rt.put(TAG_CLASSNAME_E, "");
      //パッケージ名
      rt.put(TAG_PACKAGENAME_B,"");
      rt.put(TAG_PACKAGENAME_E,"");
      //クラス名
      rt.put(TAG_CLASSNAME_B,"");
      rt.put(TAG_CLASSNAME_E,"");
      //クラス内出現回数
      rt.put(TAG_COUNT_B,"");
      rt.put(TAG_COUNT_E, "");
      //定義
      rt.put(TAG_SIGDEF_B, "");
      rt.put(TAG_SIGDEF_E, "");
      //説明
      rt.put(TAG_SIGEXP_B, "");
      rt.put(TAG_SIGEXP_E, "");
      //組み合わせ説明
      rt.put(TAG_COMEXP_B, "");
      rt.put(TAG_COMEXP_E, "");
      return rt;
  }
  /**
   * Builds opening and closing HTML for each marker from the style bundle, which is read again on
   * every call.
   */
  private Hashtable loadHtmlStyle(){
      Hashtable rt = new Hashtable();
      //クラス：フォント関連
      String cbegin = createFontTag(
        getP(KEY_CLASS_FONT_SIZE),
        getP(KEY_CLASS_FONT_COLOR));
      String cend = "</font>";
      rt.put(TAG_CLASS_B, cbegin);
      rt.put(TAG_CLASS_E, cend);
      //パッケージ名：フォント関連
      cbegin = createFontTag(
        getP(KEY_PACKAGENAME_FONT_SIZE),
        getP(KEY_PACKAGENAME_FONT_COLOR));
      cend = "</font>";
      rt.put(TAG_PACKAGENAME_B, cbegin);
      rt.put(TAG_PACKAGENAME_E, cend);
      //クラス名：フォント関連
      cbegin = createFontTag(
        getP(KEY_CLASSNAME_FONT_SIZE),
        getP(KEY_CLASSNAME_FONT_COLOR));
      cend = "</font>";
      rt.put(TAG_CLASSNAME_B, cbegin);
      rt.put(TAG_CLASSNAME_E, cend);
      //クラス内出現回数：フォント関連
      cbegin = createFontTag(
        getP(KEY_COUNT_FONT_SIZE),
        getP(KEY_COUNT_FONT_COLOR));
      cend = "</font>";
      rt.put(TAG_COUNT_B, cbegin);
      rt.put(TAG_COUNT_E, cend);
      //定義：セルテーブル関連
      String dbegin = createTableTag(
          getP(KEY_SIGDEF_TABLE_BORDER),
          null,//width
          null,
          getP(KEY_SIGDEF_TABLE_COLOR) );//bgcolor
      //フォント
      dbegin += createFontTag(
          getP(KEY_SIGDEF_FONT_SIZE),
          getP(KEY_SIGDEF_FONT_COLOR));//color
      // The "<b>" is added after the font tag, so "</b>" is placed before "</font>" to keep the
      // nesting.
      String dend = "</font>\n</table>\n";
      //定義は常に太字
      dbegin += "<b>";
      dend = "</b>" + dend;
      rt.put(TAG_SIGDEF_B, dbegin);
      rt.put(TAG_SIGDEF_E, dend);
      //説明：セルテーブル関連
      String sbegin = createTableTag(
          getP(KEY_SIGEXP_TABLE_BORDER),
          null,//width
          null,//align
          getP(KEY_SIGEXP_TABLE_COLOR) );//bgcolor
      //フォント
      sbegin += createFontTag(
          getP(KEY_SIGEXP_FONT_SIZE),
          getP(KEY_SIGEXP_FONT_COLOR));//color
      String send = "</font>\n  </td>\n </tr>\n</table>\n";
      rt.put(TAG_SIGEXP_B, sbegin);
      rt.put(TAG_SIGEXP_E, send);
      //組み合わせ説明：セルテーブル関連
      String ebegin = createTableTag(
          getP(KEY_COMEXP_TABLE_BORDER),
          null,//width
          null,//align
          getP(KEY_COMEXP_TABLE_COLOR) );//bgcolor
      //フォント
      ebegin += createFontTag(
          getP(KEY_COMEXP_FONT_SIZE),
          getP(KEY_COMEXP_FONT_COLOR));//color
      String eend = "</font>\n  </td>\n </tr>\n</table>\n";
      rt.put(TAG_COMEXP_B, ebegin);
      rt.put(TAG_COMEXP_E, eend);
      return rt;
  }
  /**
   * Works on a copy and returns a new buffer, leaving src unchanged; every occurrence is replaced,
   * searching again from the start each time.
   */
  private StringBuffer replace(StringBuffer src, String oldstr,String newstr){
      String buf = src.toString();
      int pos = -1;
      while( (pos = buf.indexOf(oldstr)) != -1 ){
          buf = buf.substring(0,pos) + newstr + buf.substring( pos + oldstr.length() );
      }
      return new StringBuffer(buf);
  }
  /**
   * A null table returns mes as it is; a null or empty mes returns a new empty buffer. Entries are
   * applied in the Hashtable's own key order.
   */
  private StringBuffer convert(StringBuffer mes, Hashtable key){
      //文字列置き換えルーチン
      //原文字列を、テーブルにより、他文字列に置き換えする
      if(key == null) return mes;//何もしない
      if(mes == null || mes.length() == 0) return new StringBuffer();
      Enumeration enu = key.keys();
      while(enu.hasMoreElements()){
          String formstr = (String) enu.nextElement();
          String tostr = (String) key.get(formstr);
          mes = replace(mes,formstr,tostr);
      }
      return mes;
  }
  /**
   * Escapes the report before convert runs, so "<" in a signature shows as text while the HTML
   * added for markers stays markup. The markers contain no character that gets escaped, so they
   * survive this pass. A newline becomes "<br>" and the newline.
   */
  private StringBuffer parseHTML(StringBuffer str){
      if(str.length() == 0) return new StringBuffer();
      StringBuffer sb = new StringBuffer();
      for(int i=0;i<str.length();i++){
          char c = str.charAt(i);
          if(c == '\n') sb.append("<br>").append(c);
          else if(c == '&') sb.append("&amp;");
          else if(c == '<') sb.append("&lt;");
          else if(c == '>') sb.append("&gt;");
          else if(c == ' ') sb.append("&nbsp;");
          else sb.append(c);
      }
      return convert(sb,loadHtmlStyle());
  }
  /**
   * An empty report returns a new empty buffer without loading any style.
   */
  private StringBuffer parsePlane(StringBuffer str){
      if(str.length() == 0) return new StringBuffer();
      return convert(str,loadPlaneStyle());
  }
}

/**
 * デフォルトパッケージのテスト用クラス
 */
public class Plain {
}

/*
 * Sets up the plug-in. A static block fills three lookup maps of cities and towns when the class
 * loads. onEnable opens the SQLite file data.db in the data folder, creates the EEW table if it is
 * absent, hands the eew, earthquake and tsunami commands to their executors, and registers the
 * alert classes as listeners. onDisable closes the shared connection. The maps and ALERT_LEVELS
 * are public static and can be read without an instance.
 */
package tw.pritanix;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

import tw.pritanix.commands.EarthquakeAlert;
import tw.pritanix.commands.Setting;
import tw.pritanix.commands.Tsunami;

public class EarthquakeEarlyWarning extends JavaPlugin {
    /**
     * Assigned only in onEnable, and stays null if the driver call throws; onDisable checks for
     * null before closing it.
     */
    public static Connection connection;

    // alert levels the player types; LEVEL stores the position, as in EarthquakeAlert.ALERT_LEVELS
    public static final List<String> ALERT_LEVELS = List.of("0級(含)以上", "1級(含)以上", "2級(含)以上", "3級(含)以上", "4級(含)以上",
            "5弱(含)以上", "5強(含)以上", "6弱(含)以上", "6強(含)以上", "7級(含)以上");

    // English city key (as stored in LOCATION and sent by the data service) -> Chinese city name
    public static final Map<String, String> EN_TO_CH = new LinkedHashMap<>();
    /**
     * Holds the pairs of EN_TO_CH with keys and values swapped; the same addCity call fills both
     * maps.
     */
    public static final Map<String, String> CH_TO_EN = new LinkedHashMap<>();

    // Chinese city name -> its towns; LOCATION stores the town's index (none for index 0)
    public static final Map<String, List<String>> LOCATION_MAP = new LinkedHashMap<>();

    static {
        // Call order matters because these are LinkedHashMaps: key iteration follows these calls,
        // and SettingTest expects city tab completion in this order. Town order matters too; for
        // example 西屯區 is index 5 of the 29 Taichung towns.
        addCity("Taipei", "台北市", "信義區", "中正區", "大同區", "中山區", "松山區", "大安區", "萬華區", "士林區", "北投區", "內湖區", "南港區", "文山區");
        addCity("NewTaipei", "新北市", "板橋區", "三重區", "中和區", "永和區", "新莊區", "新店區", "樹林區", "鶯歌區", "三峽區", "淡水區", "汐止區", "瑞芳區",
                "土城區", "蘆洲區", "五股區", "泰山區", "林口區", "深坑區", "石碇區", "坪林區", "三芝區", "石門區", "八里區", "平溪區", "雙溪區", "貢寮區",
                "金山區", "萬里區", "烏來區");
        addCity("Taoyuan", "桃園市", "桃園區", "中壢區", "大溪區", "楊梅區", "蘆竹區", "大園區", "龜山區", "八德區", "龍潭區", "平鎮區", "新屋區", "觀音區", "復興區");
        // Town names such as 東區 appear under several cities, so a town identifies a place only
        // together with its city.
        addCity("Hsinchu", "新竹市(縣)", "東區", "北區", "香山區", "竹北市", "竹東鎮", "新埔鎮", "關西鎮", "湖口鄉", "新豐鄉", "芎林鄉", "橫山鄉", "北埔鄉",
                "寶山鄉", "峨眉鄉", "尖石鄉", "五峰鄉");
        addCity("Miaoli", "苗栗縣", "苗栗市", "苑裡鎮", "通霄鎮", "竹南鎮", "頭份市", "後龍鎮", "卓蘭鎮", "大湖鄉", "公館鄉", "銅鑼鄉", "南庄鄉", "頭屋鄉",
                "三義鄉", "西湖鄉", "造橋鄉", "三灣鄉", "獅潭鄉", "泰安鄉");
        addCity("Taichung", "台中市", "中區", "東區", "南區", "西區", "北區", "西屯區", "南屯區", "北屯區", "豐原區", "東勢區", "大甲區", "清水區", "沙鹿區",
                "梧棲區", "后里區", "神岡區", "潭子區", "大雅區", "新社區", "石岡區", "外埔區", "大安區", "烏日區", "大肚區", "龍井區", "霧峰區", "太平區",
                "大里區", "和平區");
        addCity("Nantou", "南投縣", "南投市", "埔里鎮", "草屯鎮", "竹山鎮", "集集鎮", "名間鄉", "鹿谷鄉", "中寮鄉", "魚池鄉", "國姓鄉", "水里鄉", "信義鄉", "仁愛鄉");
        addCity("Changhua", "彰化縣", "彰化市", "鹿港鎮", "和美鎮", "線西鄉", "伸港鄉", "福興鄉", "秀水鄉", "花壇鄉", "芬園鄉", "員林市", "溪湖鎮", "田中鎮",
                "大村鄉", "埔鹽鄉", "埔心鄉", "永靖鄉", "社頭鄉", "二水鄉", "北斗鎮", "二林鎮", "田尾鄉", "埤頭鄉", "芳苑鄉", "大城鄉", "竹塘鄉", "溪州鄉");
        addCity("Yunlin", "雲林縣", "斗六市", "斗南鎮", "虎尾鎮", "西螺鎮", "土庫鎮", "北港鎮", "古坑鄉", "大埤鄉", "莿桐鄉", "林內鄉", "二崙鄉", "崙背鄉",
                "麥寮鄉", "東勢鄉", "褒忠鄉", "台西鄉", "元長鄉", "四湖鄉", "口湖鄉", "水林鄉");
        addCity("Chiayi", "嘉義市(縣)", "東區", "西區", "太保市", "朴子市", "布袋鎮", "大林鎮", "民雄鄉", "溪口鄉", "新港鄉", "六腳鄉", "東石鄉", "義竹鄉",
                "鹿草鄉", "水上鄉", "中埔鄉", "竹崎鄉", "梅山鄉", "番路鄉", "大埔鄉", "阿里山鄉");
        addCity("Tainan", "台南市", "新營區", "鹽水區", "白河區", "柳營區", "後壁區", "東山區", "麻豆區", "下營區", "六甲區", "官田區", "大內區", "佳里區",
                "學甲區", "西港區", "七股區", "將軍區", "北門區", "新化區", "善化區", "新市區", "安定區", "山上區", "玉井區", "楠西區", "南化區", "左鎮區",
                "仁德區", "歸仁區", "關廟區", "龍崎區", "永康區", "東區", "南區", "北區", "安南區", "安平區", "中西區");
        addCity("Kaohsiung", "高雄市", "鹽埕區", "鼓山區", "左營區", "楠梓區", "三民區", "新興區", "前金區", "苓雅區", "前鎮區", "旗津區", "小港區", "鳳山區",
                "林園區", "大寮區", "大樹區", "大社區", "仁武區", "鳥松區", "岡山區", "橋頭區", "燕巢區", "田寮區", "阿蓮區", "路竹區", "湖內區", "茄萣區",
                "永安區", "彌陀區", "梓官區", "旗山區", "美濃區", "六龜區", "甲仙區", "杉林區", "內門區", "茂林區", "桃源區", "那瑪夏區");
        addCity("Pingtung", "屏東縣", "屏東市", "潮州鎮", "東港鎮", "恆春鎮", "萬丹鄉", "長治鄉", "麟洛鄉", "九如鄉", "里港鄉", "鹽埔鄉", "高樹鄉", "萬巒鄉",
                "內埔鄉", "竹田鄉", "新埤鄉", "枋寮鄉", "新園鄉", "崁頂鄉", "林邊鄉", "南州鄉", "佳冬鄉", "琉球鄉", "車城鄉", "滿州鄉", "枋山鄉", "三地門鄉",
                "霧台鄉", "瑪家鄉", "泰武鄉", "來義鄉", "春日鄉", "獅子鄉", "牡丹鄉");
        addCity("Keelung", "基隆市", "仁愛區", "信義區", "中正區", "中山區", "安樂區", "暖暖區", "七堵區");
        addCity("Yilan", "宜蘭縣", "宜蘭市", "羅東鎮", "蘇澳鎮", "頭城鎮", "礁溪鄉", "壯圍鄉", "員山鄉", "冬山鄉", "五結鄉", "三星鄉", "大同鄉", "南澳鄉");
        addCity("Hualien", "花蓮縣", "花蓮市", "鳳林鎮", "玉里鎮", "新城鄉", "吉安鄉", "壽豐鄉", "光復鄉", "豐濱鄉", "瑞穗鄉", "富里鄉", "秀林鄉", "萬榮鄉", "卓溪鄉");
        addCity("Taitung", "台東縣", "台東市", "成功鎮", "關山鎮", "卑南鄉", "鹿野鄉", "池上鄉", "東河鄉", "長濱鄉", "太麻里鄉", "大武鄉", "綠島鄉", "海端鄉",
                "延平鄉", "金峰鄉", "達仁鄉", "蘭嶼鄉");
        addCity("Lienchiang", "連江縣", "南竿鄉", "北竿鄉", "莒光鄉", "東引鄉");
        addCity("Kinmen", "金門縣", "金城鎮", "金湖鎮", "金沙鎮", "金寧鄉", "烈嶼鄉", "烏坵鄉");
        addCity("Penghu", "澎湖縣", "馬公市", "湖西鄉", "白沙鄉", "西嶼鄉", "望安鄉", "七美鄉");
    }

    /**
     * Writes all three maps in one call so they stay in step. A repeated English or Chinese key
     * would replace the earlier value but keep its first position. List.of makes the town list
     * unmodifiable and throws on a null town.
     */
    private static void addCity(String en, String ch, String... towns) {
        EN_TO_CH.put(en, ch);
        CH_TO_EN.put(ch, en);
        LOCATION_MAP.put(ch, List.of(towns));
    }

    @Override
    public void onEnable() {
        try {
            // SQLite cannot open a file in a folder that does not exist, so the folder is made
            // first; the false result when it already exists is ignored.
            getDataFolder().mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(getDataFolder(), "data.db"));
            try (Statement st = connection.createStatement()) {
                // IF NOT EXISTS keeps rows from earlier runs, which is how a player's location
                // survives a reload. UUID as primary key allows at most one row per player.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS EEW (UUID TEXT PRIMARY KEY, LOCATION TEXT, LEVEL INTEGER)");
            }
        } catch (SQLException e) {
            // A database failure is only logged, so the commands below are still registered, with
            // connection possibly null.
            getLogger().severe("資料庫錯誤: " + e.getMessage());
        }

        // getCommand returns null for a command not declared in plugin.yml, which would make this
        // call throw.
        getCommand("eew").setExecutor(new Setting());
        getCommand("eew").setTabCompleter(new tabCompleter());
        // One EarthquakeAlert instance is both the earthquake executor and a listener, so any
        // state it holds is shared by the command and its event handlers; Tsunami is wired the
        // same way.
        EarthquakeAlert earthquakeAlert = new EarthquakeAlert();
        getCommand("earthquake").setExecutor(earthquakeAlert);
        getServer().getPluginManager().registerEvents(earthquakeAlert, this);
        Tsunami tsunami = new Tsunami();
        getCommand("tsunami").setExecutor(tsunami);
        getServer().getPluginManager().registerEvents(tsunami, this);
    }

    @Override
    public void onDisable() {
        try {
            // Null when the database step in onEnable failed before the assignment.
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // A close failure is logged as a warning only, and disabling goes on.
            getLogger().warning("資料庫錯誤: " + e.getMessage());
        }
    }
}

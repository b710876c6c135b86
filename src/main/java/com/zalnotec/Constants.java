/*
 * Gathers the app's shared keys, a colour table and fixed lists of feeds, categories, labels and
 * site addresses as static fields, with no methods. Most list entries pack two values into one
 * string: a label and an address or id joined by a semicolon, or a group name and its
 * comma-separated members joined by a colon. Each reader must split on the same separator the
 * entry was written with. CategoryDeals takes defaultDeals as its source list and reads parsed
 * feed rows under TITLE, LINK and DESCRIPTION. CityList uses MY_PORTFOLIO_TITLES as the name of
 * its preferences file.
 */
package com.zalnotec;

import android.graphics.Color;

public class Constants {
    public static final String TAG = "DEALS";
    public static final String ITEM = "item";
    /**
     * Keys of each row map. CategoryDeals reads a row's title for the menu header and share
     * subject, its link for the viewer and the shared text, and its description for the shared
     * text. Whatever fills the maps must store them under exactly these strings.
     */
    public static final String TITLE = "title";
    public static final String LINK = "link";
    public static final String IMAGE = "image";

    public static final String SORTED_MORE_ITEMS = "SORTED_MORE_ITEMS";

    public static final String DESCRIPTION = "description";

    public static final String PUB_DATE = "pubDate";
  /**
   * CityList uses this as the name of a private preferences file, not as a key. The city id and
   * name go into that file under LOCAL_CITY and CITY_NAME.
   */
  public static final String MY_PORTFOLIO_TITLES = "MY_PORTFOLIO_TITLES";
  public static final String MY_PORTFOLIO_TITLES_KEY = "MY_PORTFOLIO_TITLES_KEY";

  /**
   * Eighteen opaque colour ints: literals with a full alpha byte mixed with Color constants. The
   * array is public, static and not final, so any code can replace or edit it for every reader.
   */
  public static int[] colors = {0xff8fbc8f, 0xff808080, Color.GREEN, 0xffffa000, Color.RED, 0xff008080, 0xffa02820, Color.MAGENTA, 0xff008000, 0xff800000, 0xff808000, 0xff800080, 0xffc0c0c0, 0xfff080f0, Color.YELLOW, 0xff8e2323, Color.CYAN, 0xffcc0000};


    /**
     * Six source names with no addresses. The array is not final, and CategoryDeals wraps it with
     * Arrays.asList, which gives a fixed-size view on this same array. Adding or removing through
     * that list throws, and a set through it changes the shared array.
     */
    public static String[] defaultDeals = {"Dealsplus", "DealCatcher","eDealInfo","DealNews","Deals2buy", "Hot-Deals"};
    /**
     * Label;address pairs. No label or address contains a semicolon, so splitting an entry at its
     * only semicolon gives the label at index 0 and the full https address at index 1.
     */
    public static final String[] mDefaultDealsUrl =   {
        "US Best Deals;https://www.usbestdeals.com",
            "DealCatcher;https://rss.dealcatcher.com/rss.xml",
            "eDealInfo;https://feeds.feedburner.com/edealinfo/alldeals",
            "Dealsplus;https://feeds.feedburner.com/dealsplus",
            "SlickDeals;https://feeds.feedburner.com/SlickdealsnetFP"} ;


    public static final String[] amazonBestSellersUrls =   {
        "Amazon Devices & Accessories;https://www.amazon.com/Best-Sellers/zgbs/amazon-devices/ref=zg_bs_nav_0",
            "Amazon Launchpad;https://www.amazon.com/Best-Sellers-Amazon-Launchpad/zgbs/boost/ref=zg_bs_nav_0",
            "Appliances;https://www.amazon.com/Best-Sellers-Appliances/zgbs/appliances/ref=zg_bs_nav_0",
            "Apps & Games;https://www.amazon.com/Best-Sellers-Appstore-Android/zgbs/mobile-apps/ref=zg_bs_nav_0"
    };

    public static final String   AMAZON_TAG = "YOUR_AMAZON_TAG";

  /**
   * Label;token pairs. After the semicolon, the first entry has the word all and the rest have
   * digits, all kept as strings. Some labels use a typographic apostrophe while others use ASCII,
   * so a match against typed text needs the same character. One label contains a comma, so these
   * entries must not be split on commas.
   */
  public static final String[] amazonUrls =   {
            "Top Deals;all"           ,
            "Arts, Crafts & Sewing;2617941011"           ,
            "Automotive & Motorcycle;15684181"           ,
            "Baby;165796011"           ,
            "Baby Clothing & Accessories;7147444011"           ,
            "Beauty;3760911"           ,
            "Boys’ Fashion;7147443011"           ,
            "Camera & Photo;502394"           ,
            "Cell Phones & Accessories;2335752011"           ,
            "Computers & Accessories;541966"           ,
            "Costumes & Accessories;7586165011"           ,
            "Electronics;172282"           ,
            "Fashion;7141123011"           ,
            "Furniture;1063306"           ,
            "Girls’ Fashion;7147442011"           ,
            "Grocery;16310101"           ,
            "Handmade;11260432011"           ,
            "Headphones;172541"           ,
            "Health & Personal Care;3760901"           ,
            "Home;1055398"           ,
            "Home Audio;667846011"           ,
            "Home Improvement;228013"           ,
            "Kitchen;284507"           ,
            "Luggage Travel Gear;9479199011"           ,
            "Major Appliances;2619525011"           ,
            "Men's Shoes;679255011"           ,
            "Men's Watches;6358539011"           ,
            "Men’s Clothing;1040658"           ,
            "Men’s Fashion;7147441011"           ,
            "Musical Instruments;11091801"           ,
            "Office Electronics & Supplies;1064954"           ,
            "Patio, Lawn & Garden;2972638011"           ,
            "PC & Video Games;468642"           ,
            "Pet Supplies;2619533011"           ,
            "Power & Hand Tools;328182011"           ,
            "Sports & Outdoors;3375251"           ,
            "Television & Video;1266092011"           ,
            "Toys & Games;165793011"           ,
            "Women's Shoes;679337011"           ,
            "Women's Watches;6358543011"           ,
            "Women’s Clothing;1040660"           ,
            "Women’s Fashion;7147440011"           ,
            "Women’s Jewelry;7192394011"           ,
            "Everything Else;10272111"
    };

    /**
     * Unlike the other lists, each entry puts the numeric id first and the label second, as
     * id;label, so index 0 after a split is the id. Most labels end with a space that a split
     * keeps: "267;Books " gives "Books " with the trailing space. Only a few, such as Art and
     * Baby, have none.
     */
    public static final String[] ebayCategories = {
            "20081;Antiques ",
            "550;Art",
            "2984;Baby",
            "267;Books ",
            "12576;Business & Industrial ",
            "625;Cameras & Photo ",
            "15032;Cell Phones & Accessories ",
            "11450;Clothing, Shoes & Accessories ",
            "11116;Coins & Paper Money ",
            "1;Collectibles ",
            "58058;Computers/Tablets & Networking ",
            "293;Consumer Electronics ",
            "14339;Crafts ",
            "237;Dolls & Bears ",
            "11232;DVDs & Movies ",
            "6000;eBay Motors ",
            "45100;Entertainment Memorabilia ",
            "99;Everything Else ",
            "172008;Gift Cards & Coupons ",
            "26395;Health & Beauty ",
            "11700;Home & Garden ",
            "281;Jewelry & Watches ",
            "11233;Music ",
            "619;Musical Instruments & Gear ",
            "1281;Pet Supplies ",
            "870;Pottery & Glass ",
            "10542;Real Estate ",
            "316;Specialty Services ",
            "888;Sporting Goods ",
            "64482;Sports Mem, Cards & Fan Shop ",
            "260;Stamps ",
            "1305;Tickets & Experiences ",
            "220;Toys & Hobbies ",
            "3252;Travel ",
            "1249;Video Games & Consoles "
    };

    /**
     * Label;address pairs, all on plain http. Some addresses carry query strings with ? and =, but
     * none contains a semicolon, so a split on the semicolon keeps each address whole.
     */
    public static final String[] mFeaturedDealsUrl =   {
            "Walmart Electronics;http://www.walmart.com/servlet/FeedGenerator?feed=13",
            "Walmart Apparel;http://www.walmart.com/servlet/FeedGenerator?feed=2",
            "Walmart Baby;http://www.walmart.com/servlet/FeedGenerator?feed=6"
            ,"Walmart Garden;http://www.walmart.com/servlet/FeedGenerator?feed=18"
            ,"Walmart Home;http://www.walmart.com/servlet/FeedGenerator?feed=21"
            ,"Walmart Jewelry;http://www.walmart.com/servlet/FeedGenerator?feed=25"
            ,"Walmart Movies;http://www.walmart.com/servlet/FeedGenerator?feed=33"
            ,"Walmart Music;http://www.walmart.com/servlet/FeedGenerator?feed=37"
            ,"Walmart Sports;http://www.walmart.com/servlet/FeedGenerator?feed=38"
            ,"Walmart Toys;http://www.walmart.com/servlet/FeedGenerator?feed=41"
            ,"Walmart Video Games;http://www.walmart.com/servlet/FeedGenerator?feed=44"
            ,"Amazon Hot Deals;http://rssfeeds.s3.amazonaws.com/goldbox"
            ,"Amazon Books;http://www.amazon.com/rss/bestsellers/books"
            ,"Amazon Computers;http://www.amazon.com/rss/bestsellers/pc/"
            ,"Amazon Electronics;http://www.amazon.com/rss/bestsellers/electronics/"
            ,"Amazon Software;http://www.amazon.com/rss/bestsellers/software/"
            ,"Amazon Music;http://www.amazon.com/rss/bestsellers/music/"
            ,"Amazon DVD;http://www.amazon.com/rss/bestsellers/dvd/"
    };

    /**
     * Store name;address pairs. Store names contain dots, apostrophes and digits, as in the last
     * entry, but never a semicolon.
     */
    public static final String[] mStoreDealsUrl =   {
            "amazon.com;http://www.dealcatcher.com/merchant-rss/amazon.xml",
            "Apple Store;http://www.dealcatcher.com/merchant-rss/apple.xml",
            "Best Buy;http://www.dealcatcher.com/merchant-rss/bestbuy.xml",
            "Dell;http://www.dealcatcher.com/merchant-rss/dell-sb.xml",
            "The Home Depot;http://www.dealcatcher.com/merchant-rss/home-depot.xml",
            "HP Shopping;http://www.dealcatcher.com/merchant-rss/hp-shopping.xml",
            "KOHL's;http://www.dealcatcher.com/merchant-rss/kohls.xml",
            "Macy's;http://www.dealcatcher.com/merchant-rss/macys.xml",
            "Newegg.com;http://www.dealcatcher.com/merchant-rss/newegg.xml",
            "Old Navy;http://www.dealcatcher.com/merchant-rss/old-navy.xml",
            "Overstock.com;http://www.dealcatcher.com/merchant-rss/overstock.xml",
            "Sears;http://www.dealcatcher.com/merchant-rss/sears.xml",
            "Target.com;http://www.dealcatcher.com/merchant-rss/target.xml",
            "Walmart;http://www.dealcatcher.com/merchant-rss/walmart.xml",
            "1-800-flowers.com;http://www.dealcatcher.com/merchant-rss/1800flowers.xml"
    };


  /**
   * Six groups, each written as a group name, a colon, then its subcategories separated by commas.
   * No subcategory contains a comma or colon. When CategoryDeals gets one of these names as its
   * subcategory extra, it replaces ' & ' and then single spaces with '-' and lowercases the
   * result. 'Drives & Storage' becomes 'drives-storage', 'MP3 Players' becomes 'mp3-players', and
   * 'Desktops & Servers' is special-cased to 'desktops'. Renaming an entry here changes the
   * address it loads.
   */
  public static final String[] category = {
      "Computers & Office:Laptops,Desktops & Servers,Monitors,Drives & Storage,Printers & Ink,Hardware & Upgrades,Peripherals,Software,Office,Networking & ISP",
      "Electronics:HDTVs,Digital Cameras,GPS,Audio & Video,Phones & Cellular,MP3 Players,Camcorders,Memory Cards,Digital Picture Frames",
      "Games & Entertainment:Video Games,Movies,Toys & Hobbies,Books & Magazines,Music",
      "Clothing & Accessories:Womens,Mens,Jewelry & Watches,Shoes",
      "Household:Kitchen & Appliances,Bed & Bath,Furniture & Decor,Food,Tools,Automotive,Seasonal,Garden",
      "Everything Else:Baby & Kids,Travel & Luggage,Sports & Outdoors,Free Stuff,Health & Beauty,Flowers & Gifts,Pets,Musical Instruments,Credit & Savings,Services,Wedding,Eco Friendly"
  };

    /**
     * Nine menu labels with no paired values, so code acting on a choice has only the position or
     * the exact label text to go by.
     */
    public static final String[] moreNewsItems = {
              "Search Product",
              "Amazon Search",
              "Categories",
              "Store Deals",
              "Deals@Twitter",
              "Sunday Ads",
              "Top Deal Sites",
              "Settings",
              "About"
   };

    /**
     * Label:ClassName pairs split on a colon, not a semicolon. Labels are not unique: Offline
     * appears twice, once paired with ReadingList and once with Offline, so only the class name
     * tells those two apart.
     */
    public static final String[] mAppClass =   {
            "About:About" ,
            "Markets:MarketIndex",
            "Company News:QuoteDetails",
            "Currencies:CurrencyTab",
            "Podcasts:SortedNewsItems",
            "Offline:ReadingList",
            "Settings:Settings",
            "Offline:Offline",
            "News Search:LoadSiteUrl",
            "Twitter:Twitter",
            "Submit News Link:SubmitNews"
    };

    /**
     * Thirteen account names with no addresses. Letter case varies between entries, as in woot and
     * retailmenot, and each name is stored exactly as written.
     */
    public static final String[] facebook =   {
            "DealsPlus"                  ,
            "NewEgg"                     ,
            "Groupon"                    ,
            "LivingSocial"               ,
            "DealCatcher"                ,
            "DealNews"                   ,
            "Deals2buy"                  ,
            "SlickDeals"                 ,
            "woot"                       ,
            "CouponCabin"                ,
            "UnitedAirlines"             ,
            "retailmenot"                ,
            "DellOutlet"
         } ;

    /**
     * Name;address pairs for deal sites. Every address ends with a slash except the one with a
     * path after its host.
     */
    public static final String[] deals_sites =   {
            "Bargainist;http://bargainist.com/",
            "Ben's Bargains;http://bensbargains.net/",
            "BradsDeals;http://bradsdeals.com/",
            "Buxr;http://buxr.com/",
            "CheapTweet;http://www.cheaptweet.com/",
            "Coupon Album;http://couponalbum.com/",
            "CouponCabin;http://couponcabin.com/",
            "Coupon Code;http://couponcode.com/",
            "Coupon Craze;http://www.couponcraze.com/",
            "Coupon Mom;http://couponmom.com/",
            "Coupons;http://coupons.com/",
            "Coupon Sherpa;http://www.couponsherpa.com/",
            "CouponTweet;http://www.coupontweet.com/",
            "DealCatcher;http://dealcatcher.com/",
            "Dealigg;http://dealigg.com/",
            "Dealighted;http://dealighted.com/",
            "Dealio;http://dealio.com/",
            "Dealnews;http://dealnews.com/",
            "Deal Locker;http://deallocker.com/",
            "Deal Seeking Mom;http://www.dealseekingmom.com/",
            "Deals2buy;http://deals2buy.com/",
            "Deals of America;http://dealsofamerica.com/",
            "DealsPlus;http://dealspl.us/",
            "DealTaker;http://dealtaker.com/",
            "eCoupons;http://ecoupons.com/",
            "FatWallet;http://fatwallet.com/",
            "FreeShipping;http://freeshipping.org/",
            "GottaDeal;http://gottadeal.com/",
            "MyGroceryDeals;http://mygrocerydeals.com/",
            "MySavings;http://www.mysavings.com/",
            "RetailMeNot;http://retailmenot.com/",
            "Savings;http://savings.com/",
            "Shortcuts;http://shortcuts.com/",
            "Spoofee;http://spoofee.com/",
            "Techbargains;http://techbargains.com/",
            "Valpak;http://valpak.com/",
            "Wise Bread Best Deals;http://wisebread.com/bestdeals",
            "Woot!;http://www.woot.com/"
    };

    /**
     * Two name;address pairs, read like the other label lists by splitting once on the semicolon.
     */
    public static final String[] coupon_feed =   {
            "dealcoupon;http://s1.dlnws.com/dealcoupon/rss/top-15-coupons.xml",
            "Coupons.com;http://couponbar.coupons.com/rss.asp"
    };

    /**
     * The Walmart value of the day, with the key convention of the taxonomy address in
     * Util2.getCategory.
     */
    public static final String WALMART_VOD_URL = "http://api.walmartlabs.com/v1/vod?apiKey=YOUR_WALMART_API_KEY";

    /**
     * Recent posts of one account; %s is the account name.
     */
    public static final String TWITTER_TIMELINE_URL = "https://api.twitter.com/1.1/statuses/user_timeline.json?screen_name=%s&count=20";

}

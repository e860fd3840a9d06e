/*
 * Hosts one content fragment chosen by the integer "fragment" intent extra, sets the custom
 * toolbar title to match, and closes on the toolbar's up button. onCreate installs the toolbar,
 * applies an asset font to the title view, copies the extras that some numbers need into fields,
 * then replaces the container with the chosen fragment under a fixed tag. Number 5 needs a title,
 * 7 needs related and id, and 8 needs document; the fields carry these from the reading step to
 * the branch that builds the fragment's arguments. A number outside 1 to 11 leaves the container
 * empty.
 */
package com.calretra.ui.fragmentsActivity

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.calretra.R
import com.calretra.ui.account.AccountFragment
import com.calretra.ui.animationsCategory.AnimationsCategoryFragment
import com.calretra.ui.animationsCategory.LastEpisodesFragment
import com.calretra.ui.animationsCategory.LastViewsFragment
import com.calretra.ui.animationsCategory.MyWatchedFragment
import com.calretra.ui.animationsCategory.RelatedFragment
import com.calretra.ui.datesOfEoisode.DatesOfEpisodesFragment
import com.calretra.ui.downloads.DownloadsFragment
import com.calretra.ui.myList.MoviesMyListFragment
import com.calretra.ui.myList.MyListFragment
import com.calretra.ui.settings.SettingsFragment

class  ActivityFragment : AppCompatActivity() {

    /**
     * Used only in onCreate to swap the fragment in the container.
     */
    private val fm: FragmentManager = supportFragmentManager
    /**
     * Set only for number 5; it both picks the toolbar text and becomes
     * AnimationsCategoryFragment's "title" argument.
     */
    private var title: String? = null
    private var related: String? = null
    /**
     * Stays null unless the number is 8.
     */
    private var document: Int? = null
    /**
     * Filled only for number 7 and sent as RelatedFragment's "id" argument; it stays empty when
     * the extra is missing.
     */
    private var idA = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_activity_fragments)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            // The built-in title is blanked so that only the custom title TextView shows the
            // screen name.
            supportActionBar?.title = ""
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // createFromAsset throws if the font asset cannot be found, which would end onCreate
        // before any fragment is added.
        val typeface: Typeface = Typeface.createFromAsset(assets, "fonts/font1.ttf")
        val titleToolBar = findViewById<TextView>(R.id.titleToolbarActivityFragments)
        titleToolBar.typeface = typeface

        // With no extras at all, only the toolbar and an empty container are shown.
        if (intent.extras != null ) {
            // Selects which fragment to show
            val fragmentNumber: Int = intent.getIntExtra("fragment", 0)
            // Each try block makes a missing or unreadable extra leave its field at the default
            // instead of ending onCreate.
            if (fragmentNumber == 5) {
                try {
                    title = intent.getStringExtra("title")
                } catch (_: Exception) {
                }
            }
            if (fragmentNumber == 7) {
                try {
                    related = intent.getStringExtra("related")
                    // requireNotNull throws when "id" is absent; the catch then swallows it, so
                    // related may already be set while idA stays empty.
                    idA = requireNotNull(intent.getStringExtra("id"))

                } catch (_: Exception) {
                }
            }
            if (fragmentNumber == 8) {
                try {
                    // getIntExtra falls back to 0, so for number 8 this field ends up set even
                    // when the extra is absent.
                    document = intent.getIntExtra("document", 0)
                } catch (_: Exception) {
                }
            }
            // The default of 0, or any unlisted number, matches no branch, so nothing is added.
            when (fragmentNumber) {
                1 -> {
                    val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                    tl.text = "مواعيد الحلقات"
                    fm.beginTransaction()
                        .replace(R.id.activity_fragments_container, DatesOfEpisodesFragment(), "datesOfEp").commit()
                }
                2 ->  {
                    val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                    tl.text = "أنمياتي المفضلة"
                    fm.beginTransaction()
                        .replace(R.id.activity_fragments_container, MyListFragment(), "MyList").commit()
                }
                3 -> {
                    val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                    tl.text = "حسابي"
                    fm.beginTransaction()
                        .replace(R.id.activity_fragments_container, AccountFragment(), "Account").commit()
                }
                4 -> {
                    val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                    tl.text = "الإعدادات"
                    fm.beginTransaction()
                        .replace(R.id.activity_fragments_container, SettingsFragment(), "Settings").commit()
                }
                5 -> {
                    // Two known titles get a longer display text; any other value, null included,
                    // is shown unchanged, and a null title leaves the view empty.
                    when (title) {
                        "الأنميات الأكثر مشاهدة" -> {
                            // getDimension already returns pixels, so the size is applied as
                            // COMPLEX_UNIT_PX to avoid being scaled a second time as sp.
                            findViewById<TextView>(R.id.titleToolbarActivityFragments).setTextSize(TypedValue.COMPLEX_UNIT_PX , resources.getDimension(R.dimen.text_size_toolBar) )
                            val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                            tl.text = "الأنميات الأكثر مشاهدة على انمي فاير"
                        }
                        "الأفلام الأكثر مشاهدة" -> {
                            findViewById<TextView>(R.id.titleToolbarActivityFragments).setTextSize(TypedValue.COMPLEX_UNIT_PX , resources.getDimension(R.dimen.text_size_toolBar))
                            val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                            tl.text = "الأفلام الأكثر مشاهدة على انمي فاير"
                        }
                        else -> {
                            val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                            tl.text = title
                        }
                    }
                    // The raw title, not the longer display text, is what the fragment receives.
                    val bundle = Bundle().apply {
                        putString("title", title)
                    }
                    val fragmentAnimations = AnimationsCategoryFragment().apply { arguments = bundle }
                    fm.beginTransaction().replace(R.id.activity_fragments_container, fragmentAnimations, "AnimationsCategoryFragment").commit()
                }
                6 -> {
                    val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                    tl.text = "آخر الحلقات المضافة"
                    fm.beginTransaction()
                        .replace(R.id.activity_fragments_container, LastEpisodesFragment(),"LastEpisodesFragment").commit()
                }
                7 -> {
                    // related may be null here; putString stores the null and the fragment
                    // receives it as-is.
                    val b = Bundle().apply {
                        putString("related", related)
                        putString("id", idA)

                    }
                    val relatedFragment = RelatedFragment().apply { arguments = b }
                    val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                    tl.text = "أنميات ذات صلة"
                    fm.beginTransaction()
                        .replace(R.id.activity_fragments_container, relatedFragment,"Related").commit()
                }
                8 -> {
                    val bundle = Bundle()
                    // With no "document" extra the field holds 0, so the bundle gets 0, none of
                    // the cases below matches, and the title keeps whatever text the layout gives
                    // it.
                    if (document != null) bundle.putInt("document", document!!) else bundle.putInt("document", 0)
                    // Only values 1, 2 and 3 have a title; any other value still opens
                    // MyWatchedFragment.
                    when(document){
                        1 -> {
                            val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                            tl.text = "اشاهدها حالياً"
                        }
                        2 -> {
                            val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                            tl.text = "أرغب بمشاهدتها"
                        }
                        3 -> {
                            val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                            tl.text = "تم مشاهدتها"
                        }
                    }
                    val myWatchedFragment = MyWatchedFragment().apply { arguments = bundle }
                    fm.beginTransaction()
                        .replace(R.id.activity_fragments_container, myWatchedFragment, "myWatchedFragment").commit()
                }
                9 -> {
                    val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                    tl.text = "التنزيلات"
                    fm.beginTransaction()
                        .replace(R.id.activity_fragments_container, DownloadsFragment(), "DownloadsFragment").commit()
                }
                10 -> {
                    val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                    tl.text = "أفلامي المفضلة"
                    fm.beginTransaction()
                        .replace(R.id.activity_fragments_container, MoviesMyListFragment(), "MoviesMyListFragment").commit()
                }
                11 -> {
                    val tl = findViewById<TextView>(R.id.titleToolbarActivityFragments)
                    tl.text = "آخر المشاهدات"
                    fm.beginTransaction()
                        .replace(R.id.activity_fragments_container, LastViewsFragment(), "LastViewsFragment").commit()
                }
            }
        }
    }

    /**
     * Only the up arrow is handled: it finishes this activity and returns to whatever launched it.
     * Other items return false, so menu handling continues elsewhere.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }
}

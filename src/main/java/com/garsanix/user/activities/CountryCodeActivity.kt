/*
 * Shows a searchable list of countries read from a bundled JSON asset and returns the picked one
 * to the calling screen. onCreate reads the asset and parses it with Gson into a model whose data
 * list feeds the adapter. It also registers a click handler that packs the chosen code, name and
 * short name into a result Intent before finishing. The same parsed list is held by the search
 * watcher, so each edit filters the full list rather than the previous matches.
 */
package com.garsanix.user.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.garsanix.user.R
import com.garsanix.user.adapter.CountryCodeAdapter
import com.garsanix.user.models.CountryCodeData
import com.garsanix.user.models.GetCountryCodeModel
import com.garsanix.user.utils.GarsanixUtils
import kotlinx.android.synthetic.main.activity_country_code.*
import java.io.IOException

class CountryCodeActivity : AppCompatActivity() {

    /**
     * Stays empty unless the launching Intent carries a "for_country" extra, and is passed to the
     * adapter as given.
     */
    private var forCountryNameOrCode = ""
    private lateinit var countryCodeAdapter: CountryCodeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_code)

        GarsanixUtils.hideKeyboard(this@CountryCodeActivity, et_search_text)

        // set toolbar
        toolbar.setBackgroundColor(ContextCompat.getColor(this@CountryCodeActivity, R.color.colorPrimary))

        common_toolbar_title.text = GarsanixUtils.getString(this@CountryCodeActivity, getString(R.string.select_country))
        et_search_text.hint = GarsanixUtils.getString(this@CountryCodeActivity, getString(R.string.search_country))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()

        if (intent.getStringExtra("for_country") != null) {
            forCountryNameOrCode = intent.getStringExtra("for_country")!!
        }

        val countryCodeJson = loadJSONFromAsset()
        val countryCodeModel = Gson().fromJson(countryCodeJson, GetCountryCodeModel::class.java)

        val layoutManager = LinearLayoutManager(this@CountryCodeActivity)
        rv_country_code_list.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(rv_country_code_list.context, layoutManager.orientation)
        rv_country_code_list.addItemDecoration(dividerItemDecoration)
        // The trailing lambda passed here does nothing; selection handling is installed separately
        // through setOnItemClick below.
        countryCodeAdapter = CountryCodeAdapter(this@CountryCodeActivity, forCountryNameOrCode, {})
        rv_country_code_list.adapter = countryCodeAdapter
        countryCodeAdapter.setListItems(countryCodeModel.data)
        countryCodeAdapter.setOnItemClick(object : CountryCodeAdapter.OnItemClick{
            override fun onItemClick(countryCode: String, countryName: String, countryShortName: String) {
                Log.d(CountryCodeActivity::class.java.simpleName, "CountryCode = $countryCode")
                val intent = Intent()
                intent.putExtra("send_country_code", countryCode)
                intent.putExtra("send_country_name", countryName)
                intent.putExtra("send_country_short_name", countryShortName)
                // This is the only place a result is set, so leaving through the home arrow
                // finishes without one.
                setResult(RESULT_OK, intent)
                GarsanixUtils.hideKeyboard(this@CountryCodeActivity, et_search_text)
                finish()
            }
        })
        clickOnSearch(countryCodeModel.data)
    }

    private fun clickOnSearch(countryCodeList: List<CountryCodeData>) {
        et_search_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Runs after every edit, so each keystroke rebuilds the matches from the full list
            // captured when the watcher was added.
            override fun afterTextChanged(s: Editable?) {
                searchingList(s.toString(), countryCodeList)
            }
        })
    }

    /**
     * Matches case-insensitively on name only; codes are not searched. For example, "in" keeps
     * "India" and "Finland". An empty string is contained in every name, so clearing the field
     * restores the whole list.
     */
    private fun searchingList(searchingString: String, countryCodeList: List<CountryCodeData>) {
        val searchingList = ArrayList<CountryCodeData>()
        for (country in countryCodeList) {
            if (country.name!!.toLowerCase().contains(searchingString.toLowerCase())) {
                searchingList.add(country)
            }
        }
        countryCodeAdapter.clearList()
        countryCodeAdapter.setListItems(searchingList)
        rv_country_code_list.adapter = countryCodeAdapter
    }

    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    /**
     * Finishes for the back arrow enabled in setNavigationHomeAsUp; every item, including that
     * one, still falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if (item.itemId == android.R.id.home) {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads the asset into one buffer sized by available() and decodes it as UTF-8, returning null
     * if opening or reading throws IOException.
     */
    private fun loadJSONFromAsset(): String? {
        var json: String? = null
        try {
            val inputStream = assets.open("json/country_list_json.json")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }
}

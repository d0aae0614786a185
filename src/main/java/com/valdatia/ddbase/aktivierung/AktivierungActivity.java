/*
 * Activation screen where the user types a 12-character key that is checked as a MAC address and
 * then sent to a server. An AsyncTask posts the key, parses the JSON list of posts, and turns the
 * brand flags of the first post into preferences, returning 1, -1 or -2 for onPostExecute to show.
 * The "neuenkeyeingeben" extra switches to new-key mode: there a back button cancels and closes
 * the screen, and success only finishes it. In first-run mode the back key is ignored, a test
 * button skips ahead, and success opens the next activity named by a string resource.
 */
package com.valdatia.ddbase.aktivierung;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;
import net.jalvovia.HttpClient;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import serial.MacAddress;

import com.valdatia.ddbase.LayoutIds;
import com.valdatia.ddbase.StringIds;
import com.valdatia.ddbase.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AktivierungActivity extends BaseActivity
{

   /**
    * Kept so cancelActivation can cancel a running request; it is null until the first activation
    * starts.
    */
   AsyncTask<String, Void, Integer> activationTask;

   EditText keyInput;

   /**
    * Wird über das Extra "neuenkeyeingeben" gesetzt.
    */
   boolean newKeyMode = false;

   private String getServerUrl()
   {
      return getString(StringIds.activationUrl);
   }

   /**
    * The target class name comes from a string resource; if it is null nothing is started.
    */
   private void startNextActivity()
   {
      Intent i = new Intent();
      String szClassName = getString(StringIds.nextActivityClass);
      if (szClassName != null)
      {
         i.setClassName(getApplicationContext(), szClassName);
         startActivity(i);
      }
   }

   /**
    * In first-run mode this returns at once, so the back key cannot leave the activation screen.
    */
   void cancelActivation()
   {
      if (!newKeyMode)
         return;

      if (activationTask != null)
         activationTask.cancel(true);

      finish();
   }

   boolean isNetworkAvailable()
   {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = cm.getActiveNetworkInfo();
      // A network that is still connecting also counts as available.
      return networkInfo != null && networkInfo.isConnectedOrConnecting();
   }
   
   //------------------------------------------
   // Activation Task
   //------------------------------------------
   void startActivation(final String mac)
   {
      // A new task is created for each click; onPreExecute disables the activate button, so a
      // second request cannot start until onPostExecute enables it again.
      activationTask = new AsyncTask<String, Void, Integer>()
      {
         @Override
         protected Integer doInBackground(String... arg0)
         {
            // Baue Parameter zusammen
            HashMap<String, String> params = new HashMap<String, String>();
            // The captured mac and arg0[0] are the same value, because execute(mac) passes it in.
            params.put("mac", mac);
            String jsondata = HttpClient.postForString(getServerUrl(), params);

            ArrayList<HashMap<String, String>> posts = new ArrayList<HashMap<String, String>>();
            try
            {
               // Parsen....
               JSONObject jObj = new JSONObject(jsondata);
               JSONArray array = jObj.getJSONArray("posts");
               for (int j = 0; j < array.length(); j++)
               {
                  HashMap<String, String> post = new HashMap<String, String>();
                  // Each "post" field holds another JSON string that is parsed again; a missing
                  // brand key throws JSONException, which becomes -2.
                  String s = array.getJSONObject(j).getString("post");
                  JSONObject one = new JSONObject(s);
                  post.put("mac", one.getString("mac"));
                  post.put("porsche", one.getString("porsche"));
                  post.put("bmw", one.getString("bmw"));
                  post.put("audi", one.getString("audi"));
                  post.put("mercedes", one.getString("mercedes"));
                  post.put("mini", one.getString("mini"));
                  post.put("volkswagen", one.getString("volkswagen"));
                  posts.add(post);
               }
            } catch (JSONException e)
            {
               return -2;
            }

            // Only the first post is looked at: a mac of "-1" means the key was rejected (-1), an
            // empty list or a parse error gives -2, and anything else is stored and gives 1.
            if (posts.size() > 0)
            {
               if (posts.get(0).get("mac").equals("-1"))
               {
                  return -1;
               } else
               {
                  storeActivationResult(posts, arg0[0]);
                  return 1;
               }
            }
            return -2;
         }

         // Runs on the background thread and writes the preferences before onPostExecute reports
         // the result.
         void storeActivationResult(ArrayList<HashMap<String, String>> posts, final String mac)
         {
            HashMap<String, String> post = posts.get(0);
            int porsche = AktivierungActivity.getBrandFlag(post, "porsche");
            int bmw = AktivierungActivity.getBrandFlag(post, "bmw");
            int vw = AktivierungActivity.getBrandFlag(post, "volkswagen");
            int mini = AktivierungActivity.getBrandFlag(post, "mini");
            int audi = AktivierungActivity.getBrandFlag(post, "audi");
            int merc = AktivierungActivity.getBrandFlag(post, "mercedes");

            // Normales Auslesen aktiviert
            if (porsche == 1 || bmw == 1 || vw == 1 || mini == 1 || audi == 1 || merc == 1)
            {
               Prefs.GeneralPrefs.pr.set(true);
            } else
            {
               Prefs.GeneralPrefs.pr.set(false);
            }
            // Diagnose aktiviert
            if (porsche == 1 && bmw == 1 && vw == 1 && mini == 1 && audi == 1 && merc == -1)
            {
               Prefs.GeneralPrefs.diagnose.set(true);
            } else
            {
               Prefs.GeneralPrefs.diagnose.set(false);
            }

            Prefs.GeneralPrefs.rdy.set(true);
            // The key is stored in upper case along with the ready flag.
            Prefs.GeneralPrefs.dongleMac.set(mac.toUpperCase());
         }

         @Override
         protected void onCancelled()
         {
            super.onCancelled();
         }

         @Override
         protected void onPreExecute()
         {
            // The connection is dropped before the request, and onPostExecute closes the callbacks
            // afterwards.
            AppBase.getCallbacks().disconnect();
            ((Button) findViewById(ViewIds.activateButton)).setEnabled(false);
            DialogUtils.showLongToast(getApplicationContext(), getString(StringIds.activationRunning));
         }


         @Override
         protected void onPostExecute(Integer result)
         {
            // On success the screen finishes; only in first-run mode is the next activity started
            // first.
            if (result == 1)
            {
               DialogUtils.showMessage(getApplicationContext(), getString(StringIds.activationSuccess));
               if (!newKeyMode)
               {
                  // Starte nächste Activity
                  startNextActivity();
               }
               finish();
            } else if (result == -1)
            {
               DialogUtils.showMessage(getApplicationContext(), getString(StringIds.activationInvalid));
               ((Button) findViewById(ViewIds.activateButton)).setEnabled(true);
            } else if (result == -2)
            {
               DialogUtils.showMessage(getApplicationContext(), getString(StringIds.activationError));
               ((Button) findViewById(ViewIds.activateButton)).setEnabled(true);
            }

            // Runs after every result code; a cancelled task never reaches onPostExecute, so this
            // close is skipped then.
            AppBase.getCallbacks().close();
         };
      };

      activationTask.execute(mac);
   }

   /**
    * Only the exact string "1" counts; a missing key, "0" or "true" all give -1.
    */
   static int getBrandFlag(HashMap<String, String> post, String brand)
   {
      String v = post.get(brand);
      if (v == null)
         return -1;
      if (v.equals("1"))
         return 1;
      return -1;
   }

   // ==============================================================================================
	// ===Activity-Lifecycle=========================================================================
	// ==============================================================================================
   @Override
   public void onBackPressed()
   {
      // super is not called, so closing depends on cancelActivation, which does nothing in
      // first-run mode.
      cancelActivation();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      setContentView(LayoutIds.aktivierung);

      // Flag setzen
      Bundle b = getIntent().getExtras();
      // newKeyMode stays false when there are no extras or the extra is false.
      if (b != null)
      {
         if (b.containsKey("neuenkeyeingeben"))
         {
            if (b.getBoolean("neuenkeyeingeben"))
               newKeyMode = true;
         }
      }

      // Set Header-Text
      TextView txt = (TextView) findViewById(ViewIds.headerText);
      ViewUtils.styleCaption(txt);
      txt.setText(newKeyMode ? StringIds.headerNewKey : StringIds.headerActivation);

      ViewUtils.styleRegularText(findViewById(ViewIds.infoText), 0.05f);
      keyInput = ((EditText) findViewById(ViewIds.keyInput));

      ViewUtils.styleRegularText(keyInput, 0.05f);
      // If any inserted character is not a letter or digit, the whole insertion is rejected;
      // pasting "AB:CD" inserts nothing, while returning null keeps the input unchanged.
      keyInput.setFilters(new InputFilter[] { new InputFilter()
      {
         @Override
         public CharSequence filter(CharSequence s, int start, int end, Spanned dest, int dstart, int dend)
         {
            for (int i = start; i < end; i++)
            {
               if (!Character.isLetterOrDigit(s.charAt(i)))
               {
                  return "";
               }
            }
            return null;
         }
      } });

      ImageButton backButton = (ImageButton) findViewById(ViewIds.backButton);
      Button testButton = (Button) findViewById(ViewIds.testButton);
      Button activateButton = (Button) findViewById(ViewIds.activateButton);

      // New-key mode offers a back button and hides the test button; first-run mode does the
      // reverse.
      if (newKeyMode)
      {
         testButton.setVisibility(View.GONE);
         backButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               Analytics.trackClick();
               cancelActivation();
            }
         });
      } else
      {
         backButton.setVisibility(View.GONE);
         ViewUtils.styleButton(testButton);
         testButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               Analytics.trackClick();
               // Starte nächste Activity
               startNextActivity();
               finish();
            }
         });
      }
      ViewUtils.styleButton(activateButton);
      activateButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Analytics.trackClick();
            // The network check comes first, so without a connection the key is not validated at
            // all.
            if (!isNetworkAvailable())
            {
               DialogUtils.showMessage(getApplicationContext(), getString(StringIds.noNetwork));
               return;
            }

            // Mac-Checks...
            if (keyInput.length() == 12)
            {
               String mac2check = keyInput.getText().toString();
               MacAddress adr = new MacAddress(mac2check);
               if (adr.isPrefixB())
               {
                  startActivation(adr.getRawAddress());
                  return;
               }
            }
            DialogUtils.showMessage(getApplicationContext(), getString(StringIds.invalidKey));
         }
      });

   }

}

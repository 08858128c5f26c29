/*
 * Feeds DashClock with data built elsewhere: each update request publishes the ExtensionData
 * currently held in NotifyingService's static field, or null if there is none yet. When the host
 * reports a settings change, it first broadcasts an intent asking for the notification to be
 * rebuilt. IS_INITIALIZED records that the host has connected. getIconForPercent maps a battery
 * level from 0 to 100 to one drawable id and sends any other value to the charging drawable.
 */
package com.pellelix.bbm.lib;

import android.content.Intent;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.pellelix.bbm.R;

public class MyDashClockExtension
    extends DashClockExtension {

  /**
   * Static and never reset in this class, so once the first onInitialize runs it stays true for
   * the life of the process, including across reconnects.
   */
  public static boolean IS_INITIALIZED = false;

  @Override
  protected void onInitialize(boolean isReconnect) {
    // Set before the superclass call, so the flag is already true while the host connection is
    // being set up.
    IS_INITIALIZED = true;
    super.onInitialize(isReconnect);
  }

  @Override
  protected void onUpdateData(int reason) {
    // sendBroadcast returns without waiting. The data published below is therefore what is already
    // stored, and any rebuild triggered by the broadcast only shows up on a later update.
    if (reason == DashClockExtension.UPDATE_REASON_SETTINGS_CHANGED) {
      sendBroadcast(new Intent("com.pellelix.bbm.NotifyingService.ACTION_UPDATE_NOTIFICATION"));
    }

    // Read once into a local, so the null check and the publish both see the same object even if
    // the static field is replaced meanwhile.
    ExtensionData data = NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA;
    if (data != null) {
      publishUpdate(data);
    } else {
      // Reached when the service has not yet produced any data. Both branches pass the value
      // through unchanged.
      publishUpdate(null);
    }
  }

  /**
   * The parameter must already be a whole percent. Each value from 0 to 100 has its own case, for
   * example 42 returns batt_theme3_42, while -1 or 101 falls to the charging drawable. Every case
   * names an R constant, so each drawable must exist or the class will not compile.
   */
  static int getIconForPercent(int percent) {
    // The initial 0 is overwritten on every path, including default, so the method never returns
    // 0.
    int drawableResource = 0;
    switch (percent) {
      // Levels 0–9 use two-digit, zero-padded suffixes: 0 maps to batt_theme3_00 and 5 to
      // batt_theme3_05.
      case 0:
        drawableResource = R.drawable.batt_theme3_00;
        break;
      case 1:
        drawableResource = R.drawable.batt_theme3_01;
        break;
      case 2:
        drawableResource = R.drawable.batt_theme3_02;
        break;
      case 3:
        drawableResource = R.drawable.batt_theme3_03;
        break;
      case 4:
        drawableResource = R.drawable.batt_theme3_04;
        break;
      case 5:
        drawableResource = R.drawable.batt_theme3_05;
        break;
      case 6:
        drawableResource = R.drawable.batt_theme3_06;
        break;
      case 7:
        drawableResource = R.drawable.batt_theme3_07;
        break;
      case 8:
        drawableResource = R.drawable.batt_theme3_08;
        break;
      case 9:
        drawableResource = R.drawable.batt_theme3_09;
        break;
      case 10:
        drawableResource = R.drawable.batt_theme3_10;
        break;
      case 11:
        drawableResource = R.drawable.batt_theme3_11;
        break;
      case 12:
        drawableResource = R.drawable.batt_theme3_12;
        break;
      case 13:
        drawableResource = R.drawable.batt_theme3_13;
        break;
      case 14:
        drawableResource = R.drawable.batt_theme3_14;
        break;
      case 15:
        drawableResource = R.drawable.batt_theme3_15;
        break;
      case 16:
        drawableResource = R.drawable.batt_theme3_16;
        break;
      case 17:
        drawableResource = R.drawable.batt_theme3_17;
        break;
      case 18:
        drawableResource = R.drawable.batt_theme3_18;
        break;
      case 19:
        drawableResource = R.drawable.batt_theme3_19;
        break;
      // Each case assigns exactly one drawable and breaks. Two labels with the same number would
      // not compile, so no level can be shared by mistake.
      case 20:
        drawableResource = R.drawable.batt_theme3_20;
        break;
      case 21:
        drawableResource = R.drawable.batt_theme3_21;
        break;
      case 22:
        drawableResource = R.drawable.batt_theme3_22;
        break;
      case 23:
        drawableResource = R.drawable.batt_theme3_23;
        break;
      case 24:
        drawableResource = R.drawable.batt_theme3_24;
        break;
      case 25:
        drawableResource = R.drawable.batt_theme3_25;
        break;
      case 26:
        drawableResource = R.drawable.batt_theme3_26;
        break;
      case 27:
        drawableResource = R.drawable.batt_theme3_27;
        break;
      case 28:
        drawableResource = R.drawable.batt_theme3_28;
        break;
      case 29:
        drawableResource = R.drawable.batt_theme3_29;
        break;
      case 30:
        drawableResource = R.drawable.batt_theme3_30;
        break;
      case 31:
        drawableResource = R.drawable.batt_theme3_31;
        break;
      case 32:
        drawableResource = R.drawable.batt_theme3_32;
        break;
      case 33:
        drawableResource = R.drawable.batt_theme3_33;
        break;
      case 34:
        drawableResource = R.drawable.batt_theme3_34;
        break;
      case 35:
        drawableResource = R.drawable.batt_theme3_35;
        break;
      case 36:
        drawableResource = R.drawable.batt_theme3_36;
        break;
      case 37:
        drawableResource = R.drawable.batt_theme3_37;
        break;
      case 38:
        drawableResource = R.drawable.batt_theme3_38;
        break;
      case 39:
        drawableResource = R.drawable.batt_theme3_39;
        break;
      case 40:
        drawableResource = R.drawable.batt_theme3_40;
        break;
      case 41:
        drawableResource = R.drawable.batt_theme3_41;
        break;
      case 42:
        drawableResource = R.drawable.batt_theme3_42;
        break;
      case 43:
        drawableResource = R.drawable.batt_theme3_43;
        break;
      case 44:
        drawableResource = R.drawable.batt_theme3_44;
        break;
      case 45:
        drawableResource = R.drawable.batt_theme3_45;
        break;
      case 46:
        drawableResource = R.drawable.batt_theme3_46;
        break;
      case 47:
        drawableResource = R.drawable.batt_theme3_47;
        break;
      case 48:
        drawableResource = R.drawable.batt_theme3_48;
        break;
      case 49:
        drawableResource = R.drawable.batt_theme3_49;
        break;
      // The mapping is one to one with no scaling. A level of 50 shows batt_theme3_50, not a
      // rounded step.
      case 50:
        drawableResource = R.drawable.batt_theme3_50;
        break;
      case 51:
        drawableResource = R.drawable.batt_theme3_51;
        break;
      case 52:
        drawableResource = R.drawable.batt_theme3_52;
        break;
      case 53:
        drawableResource = R.drawable.batt_theme3_53;
        break;
      case 54:
        drawableResource = R.drawable.batt_theme3_54;
        break;
      case 55:
        drawableResource = R.drawable.batt_theme3_55;
        break;
      case 56:
        drawableResource = R.drawable.batt_theme3_56;
        break;
      case 57:
        drawableResource = R.drawable.batt_theme3_57;
        break;
      case 58:
        drawableResource = R.drawable.batt_theme3_58;
        break;
      case 59:
        drawableResource = R.drawable.batt_theme3_59;
        break;
      case 60:
        drawableResource = R.drawable.batt_theme3_60;
        break;
      case 61:
        drawableResource = R.drawable.batt_theme3_61;
        break;
      case 62:
        drawableResource = R.drawable.batt_theme3_62;
        break;
      case 63:
        drawableResource = R.drawable.batt_theme3_63;
        break;
      case 64:
        drawableResource = R.drawable.batt_theme3_64;
        break;
      case 65:
        drawableResource = R.drawable.batt_theme3_65;
        break;
      case 66:
        drawableResource = R.drawable.batt_theme3_66;
        break;
      case 67:
        drawableResource = R.drawable.batt_theme3_67;
        break;
      case 68:
        drawableResource = R.drawable.batt_theme3_68;
        break;
      case 69:
        drawableResource = R.drawable.batt_theme3_69;
        break;
      case 70:
        drawableResource = R.drawable.batt_theme3_70;
        break;
      case 71:
        drawableResource = R.drawable.batt_theme3_71;
        break;
      case 72:
        drawableResource = R.drawable.batt_theme3_72;
        break;
      case 73:
        drawableResource = R.drawable.batt_theme3_73;
        break;
      case 74:
        drawableResource = R.drawable.batt_theme3_74;
        break;
      case 75:
        drawableResource = R.drawable.batt_theme3_75;
        break;
      case 76:
        drawableResource = R.drawable.batt_theme3_76;
        break;
      case 77:
        drawableResource = R.drawable.batt_theme3_77;
        break;
      case 78:
        drawableResource = R.drawable.batt_theme3_78;
        break;
      case 79:
        drawableResource = R.drawable.batt_theme3_79;
        break;
      case 80:
        drawableResource = R.drawable.batt_theme3_80;
        break;
      case 81:
        drawableResource = R.drawable.batt_theme3_81;
        break;
      case 82:
        drawableResource = R.drawable.batt_theme3_82;
        break;
      case 83:
        drawableResource = R.drawable.batt_theme3_83;
        break;
      case 84:
        drawableResource = R.drawable.batt_theme3_84;
        break;
      case 85:
        drawableResource = R.drawable.batt_theme3_85;
        break;
      case 86:
        drawableResource = R.drawable.batt_theme3_86;
        break;
      case 87:
        drawableResource = R.drawable.batt_theme3_87;
        break;
      case 88:
        drawableResource = R.drawable.batt_theme3_88;
        break;
      case 89:
        drawableResource = R.drawable.batt_theme3_89;
        break;
      case 90:
        drawableResource = R.drawable.batt_theme3_90;
        break;
      case 91:
        drawableResource = R.drawable.batt_theme3_91;
        break;
      case 92:
        drawableResource = R.drawable.batt_theme3_92;
        break;
      case 93:
        drawableResource = R.drawable.batt_theme3_93;
        break;
      case 94:
        drawableResource = R.drawable.batt_theme3_94;
        break;
      case 95:
        drawableResource = R.drawable.batt_theme3_95;
        break;
      case 96:
        drawableResource = R.drawable.batt_theme3_96;
        break;
      case 97:
        drawableResource = R.drawable.batt_theme3_97;
        break;
      case 98:
        drawableResource = R.drawable.batt_theme3_98;
        break;
      case 99:
        drawableResource = R.drawable.batt_theme3_99;
        break;
      // 100 is the only level with a three-digit suffix and the highest value that gets a level
      // icon.
      case 100:
        drawableResource = R.drawable.batt_theme3_100;
        break;
      // Any value outside 0–100 lands here, so callers can pass an out-of-range level, for example
      // a negative flag, to get the charging image.
      default:
        drawableResource = R.drawable.batt_theme3_charging;
    }
    // Returns a drawable id that is always set, because the default branch covers every input no
    // case matches.
    return drawableResource;
  }

}

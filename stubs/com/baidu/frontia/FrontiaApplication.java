// Stand-in for Baidu Frontia's FrontiaApplication: a plain Application, no Baidu cloud services behind it.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}

/*
 * Activity base declaring the status and progress callbacks that BTLeClient posts to.
 */
package net.zenvevan.ifamily.blueTooth;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BTCallbackActivity extends AppCompatActivity implements BTResultCallback {
    public abstract void statusUpdated(int step);

    public abstract void progressUpdated(int progress);
}

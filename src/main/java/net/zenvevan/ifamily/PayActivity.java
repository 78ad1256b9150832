package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Pays the shortfall for one use of a help level with WeChat. Extras: "price" (the amount
 * missing), "level" and "name" of the level; a paid result carries "level" back.
 */
public class PayActivity extends PayBase {
    private double mPrice;
    private int mLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mPrice = intent.getDoubleExtra("price", 0);
        mLevel = intent.getIntExtra("level", 0);
        ((TextView) findViewById(R.id.pay_name)).setText(intent.getStringExtra("name"));
        ((TextView) findViewById(R.id.pay_amount)).setText(getString(R.string.pay_amount, mPrice));
    }

    public void onPay(View v) {
        startWeChatPay(mPrice);
    }

    @Override
    protected Intent getPayResult() {
        // HelpActivity retries the payment for this level; without it nothing is retried.
        return super.getPayResult().putExtra("level", mLevel);
    }
}

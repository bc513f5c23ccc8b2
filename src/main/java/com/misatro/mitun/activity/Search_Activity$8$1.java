package com.misatro.mitun.activity;

import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.entity.Store;

import java.util.ArrayList;

class Search_Activity$8$1 extends TypeToken<ArrayList<Store>> {
}

package com.norletor.iqwidgetoverlay.widgetpanel.ui

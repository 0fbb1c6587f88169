(function () {
  var NAME = 'SiteCfgMosqueName', CONFIG_KEY = /^(SiteCfg|sitecfg)/;
  function $(id) { return document.getElementById(id); }
  function siteConfig() {
    var all = GarrelinHost.state(), config = {};
    for (var key in all) if (CONFIG_KEY.test(key)) config[key] = all[key];
    return config;
  }
  function show() { $('mosqueName').textContent = localStorage.getItem(NAME) || 'مواقيت الصلاة'; }
  function saved() { show(); GarrelinHost.send({ type: 'state', data: GarrelinHost.state() }); }
  window.LegacyApp = {
    openSettings: function () {
      $('mosqueField').value = localStorage.getItem(NAME) || '';
      $('settingsOverlay').style.display = 'block';
      $('mosqueField').focus();
    },
    cancelSettings: function () { $('settingsOverlay').style.display = 'none'; },
    saveSettings: function () {
      localStorage.setItem(NAME, $('mosqueField').value);
      LegacyApp.cancelSettings();
      saved();
    },
    exportBackup: function () {
      GarrelinHost.send({ type: 'export', name: 'Garrelin-backup.json', mime: 'application/json', text: JSON.stringify(siteConfig()) });
    },
    importBackup: function (input) {
      var file = input.files && input.files[0];
      if (!file) return;
      var reader = new FileReader();
      reader.onload = function () {
        var backup;
        try { backup = JSON.parse(reader.result); } catch (e) { alert('الملف ليس نسخة احتياطية صالحة'); return; }
        if (!confirm('استبدال إعدادات المسجد بما في النسخة الاحتياطية؟')) return;
        var old = siteConfig();
        for (var key in old) localStorage.removeItem(key);
        for (key in backup) if (CONFIG_KEY.test(key) && typeof backup[key] === 'string') localStorage.setItem(key, backup[key]);
        saved();
      };
      reader.readAsText(file);
      input.value = '';
    },
    importAudio: function (name) { GarrelinHost.send({ type: 'audio', name: name }); }
  };
  show();
})();

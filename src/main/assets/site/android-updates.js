/* Served for updater.js: shows what the app reports of web-release updates and asks for them. */
(function () {
  var available = null;
  function say(text) { document.getElementById('updateStatus').textContent = text; }
  window.GarrelinNativeUpdates = {
    receive: function (event) {
      if (!event.event) say('الإصدار الحالي ' + event.current + ' (المضمن ' + event.bundled + ')');
      else if (event.event === 'checked') {
        available = event.available ? event.latest : null;
        say(event.available ? 'يتوفر الإصدار ' + event.latest + (event.notes.length ? ': ' + event.notes.join('، ') : '')
          : 'لا يوجد تحديث؛ الإصدار الحالي ' + event.current);
      }
      else if (event.event === 'progress') say('جارٍ التنزيل: ' + event.completed + ' / ' + event.total);
      else if (event.event === 'installed') say('يعمل الآن الإصدار ' + event.current);
      else if (event.event === 'error') say(event.message);
    },
    check: function () { GarrelinHost.send({ type: 'update-check' }); },
    install: function () {
      if (available) GarrelinHost.send({ type: 'update-install', version: available });
      else say('تحقق من التحديثات أولاً');
    },
    rollback: function () { GarrelinHost.send({ type: 'update-rollback' }); }
  };
})();

/* The page's side of the native channel; always served from the bundled assets. */
(function () {
  var PREFIX = '__GARRELIN_NATIVE__';
  function state() {
    var all = {};
    for (var i = 0; i < localStorage.length; i++) {
      var key = localStorage.key(i);
      all[key] = localStorage.getItem(key);
    }
    return all;
  }
  function send(message) {
    var text = JSON.stringify(message);
    if (window.GarrelinAndroid && GarrelinAndroid.postMessage) GarrelinAndroid.postMessage(text);
    else prompt(PREFIX + text);
  }
  // Settings saved by the app come back when the page's own storage lacks them.
  try {
    var request = new XMLHttpRequest();
    request.open('GET', '/native/state.json', false);
    request.send();
    if (request.status === 200) {
      var saved = JSON.parse(request.responseText);
      for (var key in saved) {
        if (saved.hasOwnProperty(key) && localStorage.getItem(key) === null) localStorage.setItem(key, saved[key]);
      }
    }
  } catch (e) {}
  window.GarrelinHost = { send: send, state: state };
})();

'use strict';

var STORAGE_KEY = 'nest.data.v1';
var SECTIONS = ['overview', 'expenses', 'settings'];
var ISO_DATE = /^\d{4}-\d{2}-\d{2}$/;
var data = load();
var editingId = null;
var confirmAction = null;

function $(id) {
  return document.getElementById(id);
}

function defaultData() {
  return {version: 1, categories: ['Food', 'Transport', 'Home', 'Health', 'Other'], expenses: []};
}

function load() {
  try {
    var stored = JSON.parse(localStorage.getItem(STORAGE_KEY));
    if (isBackup(stored)) return stored;
  } catch (problem) {
    // Unreadable data falls back to a first start.
  }
  return defaultData();
}

function save() {
  localStorage.setItem(STORAGE_KEY, JSON.stringify(data));
  render();
}

function isBackup(value) {
  return !!value && value.version === 1 && Array.isArray(value.categories) &&
    Array.isArray(value.expenses) &&
    value.categories.every(function (name) { return typeof name === 'string' && name.trim() !== ''; }) &&
    value.expenses.every(function (expense) {
      return !!expense && typeof expense.id === 'string' && typeof expense.date === 'string' &&
        ISO_DATE.test(expense.date) && typeof expense.amount === 'number' &&
        isFinite(expense.amount) && expense.amount > 0 && typeof expense.category === 'string' &&
        typeof expense.note === 'string';
    });
}

function pad(value) {
  return (value < 10 ? '0' : '') + value;
}

function today() {
  var now = new Date();
  return now.getFullYear() + '-' + pad(now.getMonth() + 1) + '-' + pad(now.getDate());
}

function money(amount) {
  return amount.toFixed(2);
}

function newId() {
  return Date.now().toString(36) + Math.random().toString(36).slice(2, 8);
}

function item(text) {
  var li = document.createElement('li');
  li.textContent = text;
  return li;
}

// Sections and sidebar

function showSection() {
  var name = location.hash.slice(1);
  if (SECTIONS.indexOf(name) < 0) name = 'overview';
  document.querySelectorAll('[data-section]').forEach(function (section) {
    section.hidden = section.getAttribute('data-section') !== name;
  });
  document.querySelectorAll('#sidebar a').forEach(function (link) {
    if (link.getAttribute('href') === '#' + name) link.setAttribute('aria-current', 'page');
    else link.removeAttribute('aria-current');
  });
}

function setSidebar(open) {
  $('sidebar').classList.toggle('is-open', open);
  $('mobile-scrim').hidden = !open;
}

// Drawing

function render() {
  var month = today().slice(0, 7);
  var total = 0;
  var perCategory = {};
  data.expenses.forEach(function (expense) {
    if (expense.date.slice(0, 7) !== month) return;
    total += expense.amount;
    perCategory[expense.category] = (perCategory[expense.category] || 0) + expense.amount;
  });
  $('month-total').textContent = 'Total: ' + money(total);
  var categories = $('month-categories');
  categories.replaceChildren();
  Object.keys(perCategory).sort().forEach(function (name) {
    categories.appendChild(item(name + ': ' + money(perCategory[name])));
  });

  var list = $('expense-list');
  list.replaceChildren();
  newestFirst().forEach(function (expense) {
    var li = document.createElement('li');
    var button = document.createElement('button');
    button.type = 'button';
    button.className = 'expense';
    button.textContent = expense.date + ' · ' + expense.category + ' · ' + money(expense.amount) +
      (expense.note ? ' · ' + expense.note : '');
    button.addEventListener('click', function () { openEditor(expense); });
    li.appendChild(button);
    list.appendChild(li);
  });
  $('expenses-empty').hidden = data.expenses.length > 0;

  var categoryList = $('category-list');
  categoryList.replaceChildren();
  data.categories.forEach(function (name) { categoryList.appendChild(item(name)); });
}

function newestFirst() {
  return data.expenses.slice().reverse().sort(function (a, b) {
    return a.date < b.date ? 1 : a.date > b.date ? -1 : 0;
  });
}

function fillCategories(select, current) {
  select.replaceChildren();
  var names = data.categories.slice();
  // An expense restored from a backup may name a category that is no longer listed.
  if (current && names.indexOf(current) < 0) names.push(current);
  names.forEach(function (name) {
    var option = document.createElement('option');
    option.value = name;
    option.textContent = name;
    select.appendChild(option);
  });
  if (current) select.value = current;
}

// Dialogs

function openDialog(dialog) {
  dialog.querySelectorAll('.error').forEach(function (error) { error.textContent = ''; });
  dialog.showModal();
}

function fail(dialog, message) {
  dialog.querySelector('.error').textContent = message;
}

function readAmount(input) {
  var value = input.value.trim() === '' ? NaN : Number(input.value);
  return isFinite(value) && value > 0 ? Math.round(value * 100) / 100 : null;
}

function openEditor(expense) {
  editingId = expense ? expense.id : null;
  $('editor-title').textContent = expense ? 'Edit expense' : 'Add expense';
  $('editor-date').value = expense ? expense.date : today();
  $('editor-amount').value = expense ? String(expense.amount) : '';
  fillCategories($('editor-category'), expense ? expense.category : null);
  $('editor-note').value = expense ? expense.note : '';
  $('editor-delete').hidden = !expense;
  openDialog($('editor-dialog'));
}

function saveEditor(event) {
  event.preventDefault();
  var dialog = $('editor-dialog');
  var date = $('editor-date').value;
  var amount = readAmount($('editor-amount'));
  if (!ISO_DATE.test(date)) return fail(dialog, 'Choose a date.');
  if (amount === null) return fail(dialog, 'Enter an amount above 0.');
  var values = {date: date, amount: amount, category: $('editor-category').value,
    note: $('editor-note').value.trim()};
  var existing = data.expenses.filter(function (expense) { return expense.id === editingId; })[0];
  if (existing) Object.assign(existing, values);
  else data.expenses.push(Object.assign({id: newId()}, values));
  save();
  dialog.close();
}

function deleteExpense() {
  ask('Delete this expense?', function () {
    data.expenses = data.expenses.filter(function (expense) { return expense.id !== editingId; });
    save();
    $('editor-dialog').close();
  });
}

function openQuickAdd() {
  $('quick-amount').value = '';
  fillCategories($('quick-category'), null);
  openDialog($('quick-add-dialog'));
}

function saveQuickAdd(event) {
  event.preventDefault();
  var dialog = $('quick-add-dialog');
  var amount = readAmount($('quick-amount'));
  if (amount === null) return fail(dialog, 'Enter an amount above 0.');
  data.expenses.push({id: newId(), date: today(), amount: amount,
    category: $('quick-category').value, note: ''});
  save();
  dialog.close();
}

function openCategory() {
  $('category-name').value = '';
  openDialog($('category-dialog'));
}

function saveCategory(event) {
  event.preventDefault();
  var dialog = $('category-dialog');
  var name = $('category-name').value.trim();
  if (!name) return fail(dialog, 'Enter a category name.');
  var used = data.categories.some(function (other) { return other.toLowerCase() === name.toLowerCase(); });
  if (used) return fail(dialog, 'That category already exists.');
  data.categories.push(name);
  save();
  dialog.close();
}

function ask(message, onOk) {
  confirmAction = onOk;
  $('confirm-message').textContent = message;
  $('confirm-dialog').showModal();
}

// Exports, backup and restore

function csvField(value) {
  var text = String(value);
  return /[",\r\n]/.test(text) ? '"' + text.replace(/"/g, '""') + '"' : text;
}

function exportCsv() {
  var rows = [['date', 'category', 'amount', 'note']];
  newestFirst().forEach(function (expense) {
    rows.push([expense.date, expense.category, money(expense.amount), expense.note]);
  });
  var csv = rows.map(function (row) { return row.map(csvField).join(','); }).join('\r\n') + '\r\n';
  saveFile(csv, 'text/csv', 'nest-expenses-' + today() + '.csv');
}

function downloadBackup() {
  saveFile(JSON.stringify(data), 'application/json', 'nest-backup-' + today() + '.json');
}

function saveFile(content, mime, name) {
  if (!window.NestAndroid) {
    $('data-message').textContent = 'Saving documents needs the Nest app.';
    return;
  }
  $('data-message').textContent = 'Choose where to save ' + name + '.';
  window.NestAndroid.saveFile(content, mime, name);
}

function restoreChosen() {
  var input = $('restore-input');
  var file = input.files && input.files[0];
  if (!file) return;
  var reader = new FileReader();
  reader.onload = function () {
    var backup = null;
    try {
      backup = JSON.parse(reader.result);
    } catch (problem) {
      backup = null;
    }
    if (!isBackup(backup)) {
      $('data-message').textContent = 'That file is not a Nest backup.';
      return;
    }
    ask('Replace all your expenses and categories with this backup?', function () {
      data = backup;
      save();
      $('data-message').textContent = 'Backup restored.';
    });
  };
  reader.onerror = function () {
    $('data-message').textContent = 'That file could not be read.';
  };
  reader.readAsText(file);
  // Cleared so that choosing the same file again fires a new change.
  input.value = '';
}

// Daily reminder

function renderReminder(status) {
  $('reminder-enabled').checked = !!status.enabled;
  $('reminder-time').value = pad(status.hour) + ':' + pad(status.minute);
  $('reminder-message').textContent = status.message || '';
  $('reminder-save').disabled = !!status.requestPending;
  $('reminder-settings').hidden = status.permission !== 'denied' && status.permission !== 'blocked';
}

function saveReminder() {
  var parts = /^(\d{2}):(\d{2})/.exec($('reminder-time').value);
  // A missing time goes to the app as -1, which it refuses with its own message.
  window.NestAndroid.configureDailyReminder($('reminder-enabled').checked,
    parts ? Number(parts[1]) : -1, parts ? Number(parts[2]) : -1);
}

// Wiring

$('menu-button').addEventListener('click', function () { setSidebar(true); });
$('mobile-scrim').addEventListener('click', function () { setSidebar(false); });
document.querySelectorAll('#sidebar a').forEach(function (link) {
  link.addEventListener('click', function () { setSidebar(false); });
});
window.addEventListener('hashchange', showSection);

$('quick-add-button').addEventListener('click', openQuickAdd);
document.querySelectorAll('.add-expense').forEach(function (button) {
  button.addEventListener('click', function () { openEditor(null); });
});
$('add-category-button').addEventListener('click', openCategory);
$('editor-form').addEventListener('submit', saveEditor);
$('editor-delete').addEventListener('click', deleteExpense);
$('quick-add-form').addEventListener('submit', saveQuickAdd);
$('category-form').addEventListener('submit', saveCategory);
document.querySelectorAll('dialog .cancel').forEach(function (button) {
  button.addEventListener('click', function () { button.closest('dialog').close(); });
});
$('confirm-ok').addEventListener('click', function () {
  var action = confirmAction;
  confirmAction = null;
  $('confirm-dialog').close();
  if (action) action();
});
$('confirm-cancel').addEventListener('click', function () {
  confirmAction = null;
  $('confirm-dialog').close();
});

$('export-csv').addEventListener('click', exportCsv);
$('download-backup').addEventListener('click', downloadBackup);
$('restore-backup').addEventListener('click', function () { $('restore-input').click(); });
$('restore-input').addEventListener('change', restoreChosen);
window.addEventListener('nest:export-result', function (event) {
  $('data-message').textContent = event.detail.message;
});

if (window.NestAndroid) {
  $('reminder-save').addEventListener('click', saveReminder);
  $('reminder-settings').addEventListener('click', function () { window.NestAndroid.openReminderSettings(); });
  window.addEventListener('nest:reminder-status', function (event) { renderReminder(event.detail); });
  renderReminder(JSON.parse(window.NestAndroid.getReminderStatus()));
} else {
  $('reminder-save').disabled = true;
  $('reminder-message').textContent = 'Reminders need the Nest app.';
}

showSection();
render();
